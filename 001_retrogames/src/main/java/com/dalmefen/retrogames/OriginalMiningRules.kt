/*
 * Holds the mining game's timing and scoring constants and turns travelled distance into a score
 * and seconds into timer text.
 */
package com.dalmefen.retrogames

import kotlin.math.floor

object OriginalMiningRules {
    const val INITIAL_SECONDS = 40f
    const val MAX_SECONDS = 50.0
    const val CRYSTAL_SECONDS = 1.0
    const val READY_ANIMATION_TICKS = 120
    const val COUNTDOWN_TICKS = 120 + 1
    const val RESULT_WAIT_TICKS = 60
    const val PLAYER_Y = 45f
    // Normalized-window distance per score point.
    const val APPROXIMATE_PIXELS_PER_POINT = 3.84f
    // Reference result values; not used to calculate a run's score or rank.
    const val OBSERVED_RESULT_SCORE = 12_943
    const val OBSERVED_RESULT_RANK = "S"

    /**
     * Negative distances count as zero, and the result is floored, so 100 gives floor(26.04) = 26.
     */
    fun scoreForDistance(normalizedPixels: Float) =
        floor(normalizedPixels.coerceAtLeast(0f) / APPROXIMATE_PIXELS_PER_POINT).toInt()

    /**
     * The gain from the starting distance is clamped at zero and divided by 60 x 0.256 = 15.36, so
     * a gain of 153.6 scores 10.
     */
    fun scoreForNativeDistance(nativeDistance: Float, initialDistance: Float = 0f) =
        (nativeDistance - initialDistance).coerceAtLeast(0f)
            .let { it / 60f / .256f }
            .toInt()

    fun countdownDigit(ticks: Int) = OriginalRaidersCountdown.digit(ticks)

    fun timerText(seconds: Float): String {
        // The small epsilon stops float error from flooring 5.3 to 52 tenths; 5.3 becomes 53 and
        // prints as "05.3".
        val tenths = floor(seconds.coerceAtLeast(0f) * 10f + .0001f).toInt()
        return (tenths / 10).toString().padStart(2, '0') + "." + tenths % 10
    }
}
