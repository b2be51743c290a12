package com.dalmefen.retrogames

import kotlin.math.pow

/**
 * The small non-rendering player/session state machine: play, miss, goal,
 * game over and congratulations.
 */
class OriginalJumpPresentation {
    /**
     * The state numbers follow from the events: 0 play, 1 miss, 2 goal, 3 game over, 4
     * congratulations.
     */
    enum class Event { NONE, MISS, GOAL, RETRY, ADVANCE, GAME_OVER, CONGRATULATIONS, FINISH }

    var state = 0
        private set

    var sceneTicks = 0
        private set

    var playerTicks = 0
        private set

    fun reset() {
        state = 0
        sceneTicks = 0
        playerTicks = 0
    }

    /**
     * [playerState] is the player's result after its update: 1 for a miss,
     * 2 for reaching the goal.
     */
    fun step(playerState: Int, lives: Int, lastStage: Boolean, stage: Int = 1): Event {
        var next = state
        val event = when (state) {
            0 -> when (playerState) {
                1 -> { next = 1; Event.MISS }
                2 -> { next = 2; Event.GOAL }
                else -> Event.NONE
            }
            // A miss waits more than 60 player ticks, and a goal more than 120. A miss with
            // exactly one life left ends the game.
            1 -> if (playerTicks > 60) {
                if (lives == 1) { next = 3; Event.GAME_OVER } else { next = 0; Event.RETRY }
            } else Event.NONE
            2 -> if (playerTicks > 120) {
                if (lastStage) { next = 4; Event.CONGRATULATIONS } else { next = 0; Event.ADVANCE }
            } else Event.NONE
            // A game over after stage 5 never yields FINISH here.
            3 -> if (stage <= 5 && sceneTicks > 120) Event.FINISH else Event.NONE
            else -> if (sceneTicks > 120) Event.FINISH else Event.NONE
        }

        // A transition restarts sceneTicks at 0; otherwise it counts up once per step.
        if (next != state) {
            state = next
            sceneTicks = 0
        } else {
            sceneTicks++
        }
        // A retry or a new stage starts the player's tick count over.
        if (event == Event.RETRY || event == Event.ADVANCE) playerTicks = 0
        return event
    }

    /** Counts ticks since the player's state last changed; separate from [sceneTicks]. */
    fun playerStep(previousState: Int, currentState: Int) {
        playerTicks = if (previousState != currentState) 0 else playerTicks + 1
    }

    companion object {
        /** Fades from 1 to 0 over 40 ticks, raised to the power 2.2. */
        fun deathTint(ticks: Int): Float =
            ((40f - ticks) / 40f).coerceAtLeast(0f).pow(2.2f)
    }
}
