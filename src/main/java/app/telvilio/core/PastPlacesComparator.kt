package app.telvilio.core

/** Orders sessions newest first by date. */
class PastPlacesComparator : Comparator<Session> {
    override fun compare(
        a: Session,
        b: Session
    ): Int = compareValues(b.date, a.date)
}
