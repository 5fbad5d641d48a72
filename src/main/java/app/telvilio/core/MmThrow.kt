/*
 * Value record for one throw; pts is nullable and tot is text.
 */
package app.telvilio.core

data class MmThrow(val ti: Int, val col: Int, val pts: Int?, val tot: String)
