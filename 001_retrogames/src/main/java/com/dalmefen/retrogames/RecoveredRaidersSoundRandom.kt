package com.dalmefen.retrogames

/**
 * Picks a weighted random index from the shared RandomState.
 */
class RecoveredRaidersSoundRandom(val state: RecoveredMiningSpawn.RandomState) {
    constructor(seed: Int) : this(RecoveredMiningSpawn.RandomState.fromSeed(seed))
    fun choose(vararg weights: Float): Int {
        val total = weights.fold(0f) { sum, weight -> sum + weight }
        // A total that is zero, negative or NaN returns -1.
        if (!(total > 0f)) return -1
        val needle = total * state.nextFloat()
        var sum = 0f
        // With weights 1 and 3 the total is 4: a needle below 1 picks 0, and any other needle
        // picks 1.
        weights.forEachIndexed { index, weight -> sum += weight; if (needle < sum) return index }
        return -1
    }
}
