/*
 * Android time hooks: epoch millis, and the default zone's offset at an instant, including DST.
 */
package app.telvilio.core

import java.util.TimeZone

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun tzOffsetMillis(ms: Long): Long =
    TimeZone.getDefault().getOffset(ms).toLong()
