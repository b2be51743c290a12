/*
 * Juggling physics constants, the gravity step and return velocity rules.
 */
package com.dalmefen.retrogames

/** Juggling physics constants. */
object ObservedJugglingRules {
    const val X_SCALE = 9f / 8f
    const val Y_SCALE = 3f / 2f

    const val FIRST_DESCENT_GRAVITY = 201f
    const val BOUNCED_GRAVITY = 345f
    const val REBOUND_VELOCITY = -405f
    const val CATCH_Y = 288f
    const val BOUNCE_SCORE = 30
    const val CROSS_COURT_SPEED = 79.875f

    fun gravity(bounced: Boolean) = if (bounced) BOUNCED_GRAVITY else FIRST_DESCENT_GRAVITY
    /**
     * For y 0, velocity -405, bounced and dt 0.1: next is -405 + 34.5 = -370.5, and y becomes
     * (-775.5) * 0.5 * 0.1 = -38.775.
     */
    fun verticalStep(y: Float, velocity: Float, bounced: Boolean, dt: Float): Pair<Float, Float> {
        // Advances Y by the average of the old and new velocity.
        val next = velocity + gravity(bounced) * dt
        return (y + (velocity + next) * .5f * dt) to next
    }
    /**
     * The side of x relative to 180 sets the base direction, and the offset from the paddle adds
     * 1.4 per unit: x 100 with paddle 90 gives 79.875 + 14 = 93.875.
     */
    fun returnVelocity(x: Float, paddle: Float) =
        (if (x < 180f) CROSS_COURT_SPEED else -CROSS_COURT_SPEED) + (x - paddle) * 1.4f
}
