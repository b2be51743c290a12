/*
 * Stores the top ten scores for each game and mode as one string, with entries separated by ';'
 * and fields by ','. entries parses and ranks that string, and record rewrites it with a new score
 * merged in.
 */
package com.dalmefen.retrogames

class Leaderboards(private val storage: Storage) {
    fun entries(game: String, mode: String): List<ScoreEntry> =
        (storage.read("scores.$game.$mode") ?: "").split(';').mapNotNull {
            val p = it.split(',')
            val s = p.getOrNull(0)?.toIntOrNull()
            val t = p.getOrNull(1)?.toLongOrNull()
            if (s != null && t != null) {
                // Any initials that are not exactly three characters are shown as "---".
                val initials = p.getOrNull(2)?.takeIf { value -> value.length == 3 } ?: "---"
                ScoreEntry(s, t, initials)
            } else null
        }.sortedByDescending { it.score }.take(10)

    fun record(game: String, mode: String, score: Int, time: Long, initials: String = "AAA") {
        // The sort is stable and the new entry is appended last, so it loses a tie with any score
        // already stored.
        val e = (entries(game, mode) + ScoreEntry(score.coerceAtLeast(0), time, ArcadeInitials.normalize(initials)))
            .sortedByDescending { it.score }.take(10)
        storage.write("scores.$game.$mode", e.joinToString(";") { "${it.score},${it.timestamp},${it.initials}" })
    }
}
