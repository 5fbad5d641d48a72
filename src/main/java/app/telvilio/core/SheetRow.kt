/*
 * Groups a turn number with that turn's cell list and total list.
 */
package app.telvilio.core

data class SheetRow(val turn: Int, val cells: List<SheetCell>, val totals: List<SheetTotal>)
