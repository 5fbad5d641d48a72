/*
 * Describes one sheet row with its label, optional subtext, flags and tap action.
 */
package app.telvilio.android.screen

class SheetItem(val label: String, val sub: String?, val danger: Boolean = false, val on: Boolean = false, val fn: () -> Unit)
