/*
 * Advances a horizontal mover by one frame from stick or digital input, and the returned Step is
 * fed back in on the next call. When not sliding, velocity simply equals the input command. While
 * sliding, input can only brake the slide or rejoin it. A dash forces a slide at a fixed speed,
 * which then decays until its sign flips.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object RecoveredJugglingMovement {
    data class Step(
        val x: Float,
        val velocity: Float,
        val sliding: Boolean,
        val dashStarted: Boolean,
        val facingLeft: Boolean
    )

    // Walking moves 14.2 per frame. Pushing against a slide slows it by 1.7 per
    // frame, and a dash starts at 33 and loses 1.5 per frame until it stops.
    fun step(
        x: Float,
        velocity: Float,
        sliding: Boolean,
        facingLeft: Boolean,
        axis: Float,
        dash: Boolean,
        digitalLeft: Boolean = false,
        digitalRight: Boolean = false
    ): Step {
        /**
         * Digital buttons override the axis, with left winning over right; with no input the
         * previous facing is kept.
         */
        val facing = when {
            digitalLeft -> true
            digitalRight -> false
            axis != 0f -> axis < 0f
            else -> facingLeft
        }
        val command = when {
            digitalLeft -> -14.2f
            digitalRight -> 14.2f
            else -> axis * 14.2f
        }
        val commanding = command != 0f

        var nextVelocity = velocity
        var nextSliding = sliding
        if (!nextSliding) nextVelocity = command
        else if (commanding) {
            // Pushing the same way ends the slide only once its speed has fallen to the command,
            // so velocity 20 under command 14.2 keeps sliding.
            if (direction(command) == direction(nextVelocity)) {
                if (abs(nextVelocity) <= abs(command)) {
                    nextSliding = false
                    nextVelocity = command
                }
            } else nextVelocity += if (nextVelocity < 0f) 1.7f else -1.7f
        }

        /**
         * A dash needs input and no slide that survived the step above, so it cannot restart
         * mid-dash.
         */
        val dashStarted = commanding && !nextSliding && dash
        if (dashStarted) {
            nextVelocity = if (facing) -33f else 33f
            nextSliding = true
        }
        /**
         * Position uses the velocity before this frame's decay.
         */
        val nextX = x + nextVelocity
        if (nextSliding) {
            val old = nextVelocity
            nextVelocity += if (nextVelocity < 0f) 1.5f else -1.5f
            // For example, velocity 1.0 decays to -0.5, so the sign flips, the velocity becomes 0
            // and the slide ends.
            if (direction(nextVelocity) != direction(old)) {
                nextVelocity = 0f
                nextSliding = false
            }
        }
        return Step(nextX, nextVelocity, nextSliding, dashStarted, facing)
    }

    /**
     * Zero counts as positive.
     */
    private fun direction(value: Float) = if (value < 0f) -1 else 1
}
