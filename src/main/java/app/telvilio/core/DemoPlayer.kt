/*
 * Holds a name, two Double values and a style string, visible only within this module.
 */
package app.telvilio.core

internal data class DemoPlayer(val name: String, val acc: Double, val clutch: Double, val style: String)
