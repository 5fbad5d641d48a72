/*
 * Pairs an EditOutcome with a dropped count, which defaults to zero.
 */
package app.telvilio.core

data class EditResult(val outcome: EditOutcome, val droppedCount: Int = 0)
