package com.dalmefen.retrogames

/**
 * Placeholder tables for the jelly crowd (the source game's values are not in the tree). Clip 0
 * faces the jelly (frames 0..6, 4 = front), 1 is the jump, 2 and 3 react to high and low beats.
 */
object RecoveredJugglingJellyData {
    val names = listOf("Direction", "Jump", "BeatHigh", "BeatLow")
    val durations = intArrayOf(6, 20, 12, 12)

    /** Behaviours: 0 face front, 1 look at the nearest fish, 2 random direction. */
    val weights = intArrayOf(2, 2, 1)
    val minimum = intArrayOf(60, 60, 30)
    val maximum = intArrayOf(180, 180, 90)

    /** Per seating pattern: percent chance, jellies seated at start, frames between arrivals. */
    val seatProbability = IntArray(5) { 20 }
    val seatInitialMin = IntArray(5) { 4 }
    val seatInitialMax = IntArray(5) { 8 }
    val seatIntervalMin = IntArray(5) { 90 }
    val seatIntervalMax = IntArray(5) { 180 }

    /**
     * [pattern][order] to cells of the 32-column seat grid: every other cell of the first one to
     * three rows, the order shifting the columns, at most 48 seats (the pool holds 144).
     */
    val seatCells: List<List<IntArray>> = listOf(1, 2, 1, 2, 4).mapIndexed { pattern, orders ->
        List(orders) { order ->
            (0 until 32 * (1 + pattern % 3)).filter { (it + order + order / 2 * (it / 32)) % 2 == 0 }.toIntArray()
        }
    }
}
