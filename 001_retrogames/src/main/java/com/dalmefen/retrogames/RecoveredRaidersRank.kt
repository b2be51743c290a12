/*
 * Maps a game and score to a letter rank and draws it as centered "RANK x" text; type picks a
 * threshold row, index finds the highest threshold reached, and label names it.
 */
package com.dalmefen.retrogames

/** Score-based letter ranks for the recovered Raiders minigames. */
object RecoveredRaidersRank {
    // Per-minigame score thresholds for ranks C, B, A and S; the first row is the fallback.
    private val thresholds = listOf(
        intArrayOf(0, 0, 0, 0), intArrayOf(0, 3_000, 6_000, 12_000),
        intArrayOf(0, 3_000, 5_500, 13_000), intArrayOf(0, 2_500, 7_500, 20_000),
        intArrayOf(0, 6_500, 9_000, 11_000))

    fun type(id: GameId) = when (id) {
        GameId.MINING -> 0; GameId.HOPPING -> 1; GameId.JUGGLING -> 2; GameId.LANDING -> 3
        else -> -1
    }

    /**
     * Unmapped games give index 0, "C". HOPPING reads row 2, so a score of 6000 passes 0, 3000 and
     * 5500 and gives index 2, "A"; a negative score passes nothing and shows "-".
     */
    fun index(type: Int, score: Int): Int =
        if (type == -1) 0 else (thresholds.getOrNull(type + 1) ?: thresholds[0])
            .indexOfLast { it <= score }

    fun label(index: Int) = when (index) { 0 -> "C"; 1 -> "B"; 2 -> "A"; 3 -> "S"; else -> "-" }
    fun rank(id: GameId, score: Int) = label(index(type(id), score))
    fun maximumIndex(id: GameId) = (thresholds.getOrNull(type(id) + 1) ?: thresholds[0])
        .lastIndex

    fun draw(p: Painter, id: GameId, score: Int, centerX: Float, baseline: Float,
             size: Float, color: Int = 0xffffffff.toInt()) {
        val text = "RANK ${rank(id, score)}"
        OriginalRaidersFont.draw(
            p, text, centerX - OriginalRaidersFont.measure(text, size) * 0.5f,
            baseline, size, color = color)
    }
}
