/*
 * Tests whether a body lands on a platform this frame and sets its velocity after landing.
 */
package com.dalmefen.retrogames

/**
 * Landing test and landing response for platforms.
 */
object OriginalJumpCollision {
    /**
     * Needs type 0 to 4, downward motion, feet below top while feet minus vy lies above top minus
     * half a tile, and overlap narrowed by an eighth tile per side.
     */
    fun lands(
        x: Float,
        feet: Float,
        vy: Float,
        halfWidth: Float,
        left: Float,
        top: Float,
        width: Float,
        type: Int,
        tile: Float = 12f,
    ): Boolean =
        type in 0..4 && vy < 0f &&
            !(feet - vy <= top - tile * 0.5f || feet >= top) &&
            x + (halfWidth - tile * 0.125f) > left &&
            x - (halfWidth - tile * 0.125f) < left + width

    fun landedVx(vx: Float, type: Int): Float = if (type == 3) vx else 0f

    fun landedVy(vy: Float, type: Int): Float = if (type == 3) maxOf(vy, 0f) else vy
}
