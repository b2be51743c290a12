/*
 * Turns a pattern number and random draws into seat positions: the top bits of drawn words pick a
 * variant, and that variant's cells are laid out on a grid 32 cells wide with 40-unit spacing.
 */
package com.dalmefen.retrogames

object RecoveredJugglingSeats {
    data class Seat(val x: Float, val y: Float)

    fun generate(pattern: Int, random: RecoveredMiningSpawn.RandomState, beatRandom: RecoveredMiningSpawn.RandomState): List<Seat> {
        val order = when (pattern) {
            0 -> 0
            1 -> beatRandom.nextWord().ushr(31)
            2 -> {
                // The word is drawn and then discarded, so beatRandom still advances.
                beatRandom.nextWord()
                0
            }
            3, 4 -> {
                val first = random.nextWord()
                // Both words are drawn even for pattern 3, so patterns 3 and 4 always take two
                // draws from random.
                val second = random.nextWord()
                var order = first.ushr(31)
                if (pattern == 4) order = order or (second.ushr(31) shl 1)
                order
            }
            else -> return emptyList()
        }
        /**
         * Cell 33, for example, gives column 1 and row 1, so x = -580 and y = 20.
         */
        return RecoveredJugglingJellyData.seatCells[pattern][order].map { cell ->
            Seat(-620.0f + (cell % 32) * 40.0f, -20.0f + (cell / 32) * 40.0f)
        }
    }
}
