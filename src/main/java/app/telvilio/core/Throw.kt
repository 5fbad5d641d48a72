/*
 * Holds one mutable, serializable record in which only t and p must be given; every other field
 * starts as null, false or zero.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, fields left at their defaults are omitted when encoding, and
 * missing ones decode back to those defaults.
 */
@Serializable
data class Throw(
    var t: Int,
    var p: String,
    var pins: Int? = null,
    var pt: Int? = null,

    var pinNo: Int? = null,
    var aim: Int? = null,

    var foul: Boolean = false,

    var before: Int? = null,
    var mb: Int? = null,
    var opp: Int? = null,

    var k: Int? = null,

    var pts: Int = 0,
    var bust: Boolean = false,
    var after: Int = 0,

    var miss: Boolean = false,
    var finish: Boolean = false,
    var elim: Boolean = false,
    var mercy: Boolean = false,
)
