package com.dalmefen.retrogames

object RecoveredJugglingRandom {
    fun returnOffset(random: RecoveredMiningSpawn.RandomState, shift: Float = 200f): Float {
        val minimum = -shift
        // Returns a value in [-shift, shift). A negative shift returns -shift.
        return if (minimum <= shift) shift * 2f * random.nextFloat() - shift else minimum
    }

    // The low random bit picks the side; the distance keeps 82.5 plus the
    // margin away from both the center and the edge.
    fun coinX(random: RecoveredMiningSpawn.RandomState, margin: Float = 50f): Float {
        // The side and the distance come from separate draws.
        val negative = (random.nextWord() and 1) != 0
        val minimum = margin + 82.5f
        val maximum = 640f - margin - 82.5f
        // The default margin gives 132.5 to 507.5. A margin above 237.5 pins x to the minimum.
        val x = if (minimum <= maximum) minimum + (maximum - minimum) * random.nextFloat() else minimum
        return if (negative) -x else x
    }
}
