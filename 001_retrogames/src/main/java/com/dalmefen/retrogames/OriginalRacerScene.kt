/*
 * Advances numbered phases one tick per call: countdown (0), losing a life (2), a scored finish
 * (3), game over with an optional continue (4) and all clear (5); other phases only count ticks.
 * The caller feeds each Result back and acts on reloadStage, freshCourse and resetRequested.
 */
package com.dalmefen.retrogames

import kotlin.collections.emptyList

object OriginalRacerScene {
    /**
     * reloadStage stays 0 unless a step names a stage to load.
     */
    data class Result(
        val phase: Int,
        val ticks: Int,
        val lives: Int,
        val score: Int,
        val reloadStage: Int = 0,
        val freshCourse: Boolean = false,
        val resetRequested: Boolean = false,
        val sounds: List<Int> = emptyList(),
    )

    fun step(
        phase: Int,
        ticks: Int,
        bodyTicks: Int,
        stage: Int,
        lives: Int,
        score: Int,
        milliseconds: Float,
        rank: Int,
        yes: Boolean = false,
        no: Boolean = false,
    ): Result = when (phase) {
        /**
         * The digit changes at ticks 2, 40 and 80, which plays three countdown sounds; after tick
         * 120 ticks reset and phase 1 starts.
         */
        0 -> if (ticks > OriginalRacerRules.COUNTDOWN_TICKS) Result(1, 0, lives, score, sounds = listOf(OriginalRacerRules.SOUND_START)) else {
            val digit = OriginalRacerRules.countdownDigit(ticks)
            val previous = OriginalRacerRules.countdownDigit(ticks - 1)
            stay(0, ticks, lives, score, if (digit >= 0 && digit != previous) listOf(OriginalRacerRules.SOUND_COUNTDOWN) else emptyList())
        }
        /**
         * Phases 2 and 3 wait on bodyTicks; on the last life the game ends, and otherwise the same
         * stage reloads with one life fewer.
         */
        2 -> if (bodyTicks <= 60) stay(2, ticks, lives, score)
        else if (lives == 1) Result(4, 0, lives, score, sounds = listOf(OriginalRacerRules.SOUND_GAMEOVER)) else Result(0, 0, lives - 1, score, stage)
        3 -> if (bodyTicks <= 120) stay(3, ticks, lives, score) else {
            val gained = OriginalRacerRules.scoreAfterFinish(score, stage, milliseconds, rank)
            val gainedLives = OriginalRacerRules.livesAfterFinish(lives, score, gained)
            if (stage == 25) Result(5, 0, gainedLives, gained, sounds = listOf(OriginalRacerRules.SOUND_ALLCLEAR))
            else Result(0, 0, gainedLives, gained, stage + 1, true)
        }
        /**
         * A continue is offered only past stage 5, and yes is checked before no; yes reloads the
         * first stage of its block of five, so stage 13 reloads 11.
         */
        4 -> if (stage <= 5) stay(4, ticks, lives, score).copy(resetRequested = ticks > 120)
        else if (yes) stay(4, ticks, lives, score, listOf(OriginalRacerRules.SOUND_CONTINUE_YES)).copy(reloadStage = 5 * ((stage - 1) / 5) + 1, freshCourse = true, resetRequested = true)
        else if (no) stay(4, ticks, lives, score, listOf(OriginalRacerRules.SOUND_CONTINUE_NO)).copy(resetRequested = true)
        else stay(4, ticks, lives, score)
        5 -> stay(5, ticks, lives, score).copy(resetRequested = ticks > 120)
        else -> stay(phase, ticks, lives, score)
    }

    private fun stay(phase: Int, ticks: Int, lives: Int, score: Int, sounds: List<Int> = emptyList()) =
        Result(phase, ticks + 1, lives, score, sounds = sounds)
}
