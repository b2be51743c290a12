/*
 * Holds Racer's stateless formulas and constants: countdown digits, clock decrement, finish
 * bonuses and extra lives, drift charge and sprite frame, size, rival strength, grid and pickup
 * placement, and steering. OriginalRacerScene.step uses countdownDigit, scoreAfterFinish and
 * livesAfterFinish, and the SOUND_ ids are keys into sounds.
 */
package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.min

/** Stateless Racer rules. */
object OriginalRacerRules {
    const val CLOCK_STEP_MS = 16.68335f
    const val COUNTDOWN_TICKS = 120
    const val ITEM_TICKS = 5 * 60
    const val RIVAL_COUNT = 6

    const val SOUND_COUNTDOWN = 201
    const val SOUND_DRIFT = 202
    const val SOUND_EAT = 203
    const val SOUND_ITEM = 204
    const val SOUND_JET = 205
    const val SOUND_START = 206
    const val SOUND_CLEAR = 207
    const val SOUND_MISS = 208
    const val SOUND_GAMEOVER = 209
    const val SOUND_ALLCLEAR = 210
    const val SOUND_CONTINUE_YES = 211
    const val SOUND_CONTINUE_NO = 212

    val textureNames = listOf("squid", "squid2", "racer-squid3", "racer-squid4")
    val sounds = mapOf(
        SOUND_COUNTDOWN to "racer-countdown",
        SOUND_DRIFT to "racer-drift",
        SOUND_EAT to "racer-eat",
        SOUND_ITEM to "racer-item",
        SOUND_JET to "racer-jet",
        SOUND_START to "racer-start",
        SOUND_CLEAR to "racer-clear",
        SOUND_MISS to "racer-miss",
        SOUND_GAMEOVER to "racer-gameover",
        SOUND_ALLCLEAR to "racer-allclear",
        SOUND_CONTINUE_YES to "racer-continue-yes",
        SOUND_CONTINUE_NO to "racer-continue-no",
    )

    /** Returns 3, 2, 1 as the countdown advances, or -1 before it is shown. */
    fun countdownDigit(tick: Int): Int =
        if (tick <= 1) -1 else (3 - tick / 40).coerceIn(1, 3)

    /**
     * Subtracts one step per call and stops at 0.
     */
    fun decrementClock(milliseconds: Float): Float =
        max(milliseconds - CLOCK_STEP_MS, 0.0f)

    /**
     * The tier is (stage - 1) / 10, so stages 1 to 10 give 300, stages 11 to 20 give 600, and
     * later stages give 1000.
     */
    fun stageBonus(stage: Int): Int =
        when ((stage - 1) / 10) {
            0 -> 300
            1 -> 600
            else -> 1000
        }

    /**
     * Truncates to whole milliseconds, divides by 5 and multiplies by tier + 1; stage 12 with
     * 4000.9 ms gives 4000 / 5 * 2 = 1600.
     */
    fun timeBonus(stage: Int, milliseconds: Float): Int {
        val wholeMilliseconds = milliseconds.toInt()
        return wholeMilliseconds / 5 * ((stage - 1) / 10 + 1)
    }

    fun rankBonus(stage: Int, rank: Int): Int =
        when (rank) {
            1 -> 500
            2 -> 300
            3 -> 100
            else -> 0
        } * ((stage - 1) / 10 + 1)

    fun scoreAfterFinish(score: Int, stage: Int, milliseconds: Float, rank: Int): Int =
        (score + stageBonus(stage) + timeBonus(stage, milliseconds) + rankBonus(stage, rank))
            .coerceIn(0, 99999)

    /**
     * Adds one life when the score crosses a multiple of 10000, such as 9800 to 10300, capped at
     * 5; crossing two multiples still adds only one.
     */
    fun livesAfterFinish(lives: Int, oldScore: Int, newScore: Int): Int =
        if (newScore / 10000 != oldScore / 10000) min(lives + 1, 5) else lives

    /**
     * Releasing drains 3 per call, so a full charge of 20 empties in 7 calls.
     */
    fun driftCharge(charge: Int, held: Boolean): Int =
        (charge + if (held) 1 else -3).coerceIn(0, 20)

    /**
     * Charge 1 to 9 shows frame 1, charge 10 to 19 shows frame 2, and charge 0 steps down one
     * frame from previous.
     */
    fun spriteFrame(charge: Int, previous: Int): Int =
        (if (charge == 20) 3 else if (charge > 0) charge / 10 + 1 else previous - 1)
            .coerceIn(0, 3)

    fun diameter(eaten: Int): Float = (eaten.toFloat() * 0.1f.toDouble() + 1.0).toFloat() * 16f

    fun rivalFactor(index: Int, strongest: Float): Float =
        strongest * (0.6f + 0.4f * index / 5f)

    /** Even indices go to one side of the grid, odd ones to the other. */
    fun gridX(index: Int): Float {
        // Indices 0, 2, 4 map to 0, 1, 2 and indices 1, 3, 5 map to -1, -2, -3, so rivals
        // alternate sides in 48-unit steps.
        val halves = if (index % 2 == 0) index * 0.5f else -index * 0.5f - 0.5f
        return halves * 16f * 3f
    }

    /** Maps the top 23 bits of [randomWord] to a fraction between the side margins. */
    fun pickupFraction(width: Float, randomWord: UInt): Float {
        // For width 400 the margin is 140, low is 0.35 and high is 0.65; if low reaches 0.5, high
        // becomes low + 0.01.
        val margin = (width * 0.25 + 40.0).toFloat()
        val low = margin / max(width, 2f * margin)
        val high = if (low < 1f - low) 1f - low else low + 0.01f
        // Shifting leaves 23 bits as the mantissa, and OR-ing in the exponent of 1.0 gives a float
        // in [1, 2), so unit lies in [0, 1).
        val unit = Float.fromBits(((randomWord shr 9) or 0x3f800000u).toInt()) - 1f
        return (unit.toDouble() * (high - low) + low).toFloat()
    }

    fun steeringDegrees(
        speed: Float,
        maximum: Float,
        scale: Float,
        drift: Boolean,
        throttle: Boolean,
    ): Float {
        val ratio = speed / maximum
        val raw = OriginalRacerMath.fused(ratio, scale, (1f - ratio) * (3f * scale))
        // Drift wins over throttle and doubles the angle.
        val multiplier = when {
            drift -> 2f
            throttle -> 0.6f
            else -> 1f
        }
        return raw * multiplier
    }
}
