/*
 * Pairs a game's teams with the score rows built from their throws.
 */
package app.telvilio.core

data class ScoreSheetData(val teams: List<Team>, val rows: List<SheetRow>)
