/*
 * Moves the paddle-like player along a floor at y -200 between walls, steers it in the air, and
 * handles receiving and attacking the ball. step runs each tick, applying friction or gravity, a
 * delayed jump, input or airborne drift toward the ball, then wall clamps. receive and attack
 * rewrite the ball's velocity and set the player's state.
 */
package com.dalmefen.retrogames

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class OriginalBallPlayer {
    var x = -320f; var y = 0f; var vx = 0f; var vy = 0f
    var state = 0; var jumpTicks = 0; var grounded = false; var gravity = 0f
    var receiveAngle = 0f
        private set

    var jumped = false

    /**
     * Contact uses distance from the fast inverse length: squared × 1/√squared ≈ √squared. The
     * ball leaves at 8.5 upward with horizontal speed 2.2 × dx/distance, so a ball directly above
     * gets vx 0 and receiveAngle 0.
     */
    fun receive(ball: OriginalBallBody): Boolean {
        val dx = ball.x - x; val dy = ball.y - y
        val squared = OriginalBallReceive.squared(dx, dy)
        val inverse = OriginalBallReceive.inverseLength(squared)
        val distance = squared * inverse
        if (ball.state == 3 || distance >= 24f + ball.radius) return false
        val horizontal = dx * inverse
        ball.vx = horizontal * 0.55f * 4f
        ball.vy = 8.5f; ball.received = true
        receiveAngle = kotlin.math.atan2(
            ball.vy.toDouble(), ball.vx.toDouble(),
        ).toFloat() - kotlin.math.PI.toFloat() / 2f
        state = 1; return true
    }

    fun attack(ball: OriginalBallBody, axisX: Float, axisY: Float) {
        val length = hypot(axisX, axisY)
        val normalizedX = if (length > 0f) axisX / length else 0f
        // Stick left of about -0.707 aims -50°, right aims -10°, otherwise -30°; the ball flies at
        // speed 15 and the player recoils at a fifth of that.
        val degrees = when {
            normalizedX < -kotlin.math.sqrt(0.5f) -> -50f
            normalizedX > kotlin.math.sqrt(0.5f) -> -10f
            else -> -30f
        }
        val angle = degrees * (kotlin.math.PI.toFloat() / 180f)
        ball.vx = cos(angle) * 15f; ball.vy = sin(angle) * 15f
        ball.frozen = false; vx = -ball.vx * 0.2f; vy = -ball.vy * 0.2f; state = 4
    }

    fun step(axis: Float, jumpHeld: Boolean, ball: OriginalBallBody?) {
        jumped = false
        grounded = y - 24f <= -200f
        if (grounded) {
            y = -176f; vx *= 0.9f; vx = vx.coerceIn(-7f, 7f); vy = 0f
        } else {
            vx = vx.coerceIn(-4f, 4f); gravity = 0.4f
            // Upward gravity eases near the apex: vy 12 gives 0.4, vy 6 gives 0.225.
            if (vy > 0f) gravity = (0.35f.toDouble() * (vy / 12f) + 0.05f).toFloat().coerceIn(0.05f, 0.4f)
            vy -= gravity
        }
        // Holding jump in state 2 counts jumpTicks 1, 2, 3, and the next grounded step launches at
        // 12. Grounded velocity was zeroed earlier, so the launch survives this step.
        if (state == 2 && grounded) {
            if (jumpTicks == 0) {
                if (jumpHeld) jumpTicks = 1
            } else if (jumpTicks == 3) {
                vy = 12f; jumped = true
            } else jumpTicks++
        } else jumpTicks = 0
        if (grounded) {
            if (state == 0 || state == 2 || state == 4) vx = (axis.toDouble() * 0.5f + vx).toFloat()
        } else if (ball != null) {
            val relativeVelocity = vx - ball.vx
            val dx = ball.x - x
            if (kotlin.math.abs(relativeVelocity) > 0.0001f) {
                val time = dx / relativeVelocity
                // When the ball will be reached within 20 ticks the player brakes away from it,
                // otherwise drifts 0.1 toward it.
                vx += if (time < 0f || time >= 20f) {
                    if (dx <= 0f) -0.1f else 0.1f
                } else {
                    if (dx <= 0f) 0.1f else -0.1f
                }
            }
        }
        x += vx; y += vy
        // Keeps the 24-unit body inside -640 to -3.
        if (x - 24f < -640f) { x = -616f; vx = 0f }
        if (x + 24f > -3f) { x = -27f; vx = 0f }
    }
}
