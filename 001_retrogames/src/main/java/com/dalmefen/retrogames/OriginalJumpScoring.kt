/*
 * Adds a stage award and a time bonus to the score, clamped to 0..99999; crossing a ten-thousand
 * boundary grants a life, capped at five.
 */
package com.dalmefen.retrogames

/** Integer score formulas for completing a stage. */
object OriginalJumpScoring {
    fun stageAward(stage: Int): Int {
        // Every block of ten stages raises the award.
        return when ((stage - 1) / 10) {
            0 -> 300
            1 -> 600
            else -> 1000
        }
    }

    fun timeBonus(stage: Int, ticks: Int): Int {
        // For 600 ticks this gives 1001, then 600, so stages 1..10 earn (2400-600)/2 = 900.
        val hundredths = (ticks / 0.5994f).toInt()
        val converted = (hundredths * 60f / 100f).toInt()
        // A converted value above 2400 is clamped to zero.
        return (((2400 - converted) / 2) * (((stage - 1) / 10) + 1)).coerceAtLeast(0)
    }

    data class Result(val score: Int, val lives: Int)

    fun complete(stage: Int, ticks: Int, score: Int, lives: Int): Result {
        val total = (score + stageAward(stage) + timeBonus(stage, ticks)).coerceIn(0, 99999)
        return Result(total, if (total / 10000 != score / 10000) (lives + 1).coerceAtMost(5) else lives)
    }
}
