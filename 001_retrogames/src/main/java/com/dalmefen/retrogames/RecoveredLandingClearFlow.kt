package com.dalmefen.retrogames

/**
 * Celebration after a landing: an arc onto the target, then a hop in place
 * while the congratulations are shown, then a hand-off to phase 9.
 */
class RecoveredLandingClearFlow(private val baseX: Float, private val baseY: Float, bodyX: Float, bodyY: Float, radius: Float, initialCounter: Int) {
    private val targetX = bodyX + 0f
    /**
     * The landing spot sits radius + 40 above the body's centre.
     */
    private val targetY = radius + 40f + bodyY

    var x = baseX; private set
    var y = baseY; private set
    var poseFrame = 24f; private set
    var frame = 0; private set
    var counter = initialCounter; private set
    var congratulationsVisible = false; private set
    var nextPhase: Int? = null; private set

    /**
     * Offset by 60 so the hop's sine starts at zero when the arc ends, with one full period every
     * 60 frames.
     */
    val sineArgument: Float get() = (frame - 60) * RecoveredLandingPhysics.TWO_PI / 60f

    fun update(sine: Float = if (frame in 61 until 360) kotlin.math.sin(sineArgument.toDouble()).toFloat() else 0f): Boolean {
        // After the hand-off is set, every later call does nothing and returns false.
        if (nextPhase != null) return false
        if (frame < 60) {
            val f = (frame / 60f).coerceIn(0f, 1f)

            // Quadratic Bezier from base to target, control point 300 above the midpoint.
            val m = 1f - f
            val m2 = m * m
            val cross = f * (m + m)
            val f2 = f * f
            x = f2 * targetX + (m2 * baseX + cross * ((targetX + baseX) * 0.5f + 0f))
            y = f2 * targetY + (m2 * baseY + cross * ((targetY + baseY) * 0.5f + 300f))
            poseFrame = 1f
        } else if (frame == 60) {
            congratulationsVisible = true
            x = targetX
            y = targetY
        } else if (frame < 360) {
            y = RecoveredRaidersMath.fused(sine * sine, 20f, targetY)
            // Each time the hop is back at targetY the counter resets to 4. Pose 24 then holds for
            // five updates, followed by pose 1.
            if (y == targetY) counter = 4
            poseFrame = if (counter < 0) 1f else { counter--; 24f }
        } else {
            congratulationsVisible = false
            nextPhase = 9
        }
        frame++
        return nextPhase != null
    }
}
