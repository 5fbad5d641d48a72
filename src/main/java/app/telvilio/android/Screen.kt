package app.telvilio.android

/**
 * App navigation state as a small sealed hierarchy.
 */
sealed class Screen {
    /**
     * Objects are single instances, so screens without arguments compare equal by identity.
     */
    object Start : Screen()

    object Home : Screen()

    /** A session identified by [sid]. */
    data class SessionView(val sid: String) : Screen()

    /**
     * Data class, so two Pick values with the same [sid] compare equal.
     */
    data class Pick(val sid: String) : Screen()

    data class Place(val sid: String) : Screen()
    data class NewGame(val sid: String) : Screen()

    /** The game identified by [gid]. */
    data class Game(val gid: String) : Screen()

    /** The result of game [gid]. */
    data class Result(val gid: String) : Screen()

    object Me : Screen()

    object History : Screen()

    object Rankings : Screen()

    /** Detail screen for player [pid]. */
    data class Player(val pid: String) : Screen()

    object Ranking : Screen()

    /** Optional [code] is a join code passed in when opening the screen. */
    data class Crews(val code: String? = null) : Screen()
    /**
     * As with [Crews], a null [code] opens the screen without a join code.
     */
    data class Friends(val code: String? = null) : Screen()
    object Import : Screen()
}
