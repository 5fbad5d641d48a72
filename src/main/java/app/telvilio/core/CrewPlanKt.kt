@file:JvmName("CrewPlanKt")

package app.telvilio.core

/**
 * As a const in CrewPlanKt, Java callers read this as a static field.
 */
const val CREW_OVER_GRACE_DAYS = 14

/** true, wenn irgendein Crew der Liste einen aktiven Plan hat. */
fun List<Crew>.crewPro(): Boolean = any { it.plan?.active == true }
