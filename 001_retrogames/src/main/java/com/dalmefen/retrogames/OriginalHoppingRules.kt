/*
 * Timing and scoring constants for the hopping game.
 */
package com.dalmefen.retrogames

object OriginalHoppingRules {
    const val READY_ANIMATION_TICKS = 120
    const val COUNTDOWN_TICKS = 121
    const val crystalSeconds = 1.05f
    const val maxSeconds = 99.98333f
    const val scorePerTenth = 4
    const val approximateSquidGravity = 980f
    const val approximateGroundBounce = -400f
    /**
     * Four points per whole tenth; the 1e-6 nudge keeps 2.3 stored as 2.2999… at 23 tenths (92),
     * and non-finite or non-positive input gives 0.
     */
    fun scoreForSeconds(seconds: Double): Int =
        if (seconds.isFinite() && seconds > 0.0) (Math.floor((seconds + .000001) * 10) * scorePerTenth).coerceAtMost(Int.MAX_VALUE.toDouble()).toInt() else 0
}
