package app.telvilio.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Dates are stored as UTC ISO-8601 strings; day keys ("yyyy-MM-dd") are in local time. */
object DateUtil {
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)

    fun isoFromMillis(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))

    /** 0 when the text is not an ISO instant. */
    fun millisFromIso(iso: String): Long = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)

    fun dayKeyFromMillis(ms: Long): String = DAY.format(Instant.ofEpochMilli(ms + tzOffsetMillis(ms)))

    fun dayKey(iso: String): String = dayKeyFromMillis(millisFromIso(iso))

    fun todayKey(now: Long = currentTimeMillis()): String = dayKeyFromMillis(now)
}
