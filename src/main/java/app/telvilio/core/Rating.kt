/*
 * Keeps games with status "done", sorted by date, and rates the non-exhib ones in that order.
 */
package app.telvilio.core

fun doneGames(games: List<Game>) = games.filter { it.status == "done" }.sortedBy { it.date }

fun ratingTableOf(games: List<Game>): RatingTable = RatingTable(doneGames(games).filter { !it.exhib })
