/*
 * Enumerates the three possible outcomes an EditResult can carry.
 */
package app.telvilio.core

enum class EditOutcome { APPLIED, WOULD_DROP, BLOCKED_LIVE }
