/*
 * Animates a hop that drifts sideways for 60 frames, then requests phase 2.
 */
package com.dalmefen.retrogames

class RecoveredLandingGoalHop(val baseX: Float, val baseY: Float, playerX: Float) {
    /**
     * Drifts away from the player's side, moving 50 units per 60 frames.
     */
    val direction = if (baseX <= playerX) -1f else 1f

    var x = baseX; private set
    var y = baseY; private set
    var poseFrame = 0f; private set
    var frame = 0; private set
    var counter = 0; private set
    var nextPhase: Int? = null; private set

    val sineArgument: Float get() = frame * RecoveredLandingPhysics.TWO_PI / 60f

    fun update(sine: Float = kotlin.math.sin(sineArgument.toDouble()).toFloat()): Boolean {
        x = baseX + direction * frame * 50f / 60f
        y = RecoveredRaidersMath.fused(sine * sine, 20f, baseY)
        // Reaching the base height resets counter to 4, so pose 24 shows for five frames before it
        // falls back to 1.
        if (y == baseY) counter = 4
        poseFrame = if (counter < 0) 1f else { counter--; 24f }

        val done = frame >= 60
        if (done) nextPhase = 2
        frame++
        return done
    }
}
