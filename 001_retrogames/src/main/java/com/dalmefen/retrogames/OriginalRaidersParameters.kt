/*
 * Fixed per-stage tuning values: frame counts and frame deltas for the mining and hopping timers,
 * plus juggling's lives, score per toss and move speed.
 */
package com.dalmefen.retrogames

/** Gameplay tuning values of the raiders minigames. */
object OriginalRaidersParameters {
    const val MINING_INITIAL_FRAMES = 2400
    const val MINING_MAX_FRAMES = 3000
    const val MINING_COIN_FRAMES = 60

    const val HOPPING_INITIAL_FRAMES = 3600
    const val HOPPING_MAX_FRAMES = 5999
    const val HOPPING_COIN_FRAMES = 63
    const val HOPPING_DAMAGE_FRAMES = -450
    const val HOPPING_FALL_FRAMES = -600

    const val JUGGLING_LIVES = 5
    const val JUGGLING_TOSS_SCORE = 30
    const val JUGGLING_MOVE_SPEED = 239.625f
}
