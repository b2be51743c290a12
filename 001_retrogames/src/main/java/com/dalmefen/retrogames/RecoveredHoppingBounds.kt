/*
 * Keeps the bot and squid inside the arena each frame: the squid is pushed off two sloped walls
 * mirrored about x = 0, the bot is clamped to side limits and a floor line, and the squid bounces
 * off side walls. Bodies are immutable, so corrections return copies.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object RecoveredHoppingBounds {
    data class Body(val x: Float, val y: Float, val vx: Float, val vy: Float, val scale: Float = 1f)

    /**
     * Tests the same expression against the same -420 limit as the floor clamp in constrain.
     */
    fun grounded(bot: Body): Boolean = RecoveredRaidersMath.fused(85f * bot.scale, -0.5f, bot.y) <= -420f

    fun constrain(bot: Body, squid: Body, gold: Boolean): Pair<Body, Body> {
        var b = bot
        var s = squid
        val colliderWidth = if (gold) 120f else 85f
        val colliderHeight = if (gold) 100f else 70f

        s = slope(s, RecoveredRaidersMath.fused(colliderWidth * s.scale, 0.5f, s.x), RecoveredRaidersMath.fused(colliderHeight * s.scale, 0.5f, s.y), 465f, 150f, 525f, -75f)
        s = slope(s, RecoveredRaidersMath.fused(colliderWidth * s.scale, -0.5f, s.x), RecoveredRaidersMath.fused(colliderHeight * s.scale, 0.5f, s.y), -465f, 150f, -525f, -75f)

        val botXLimit = 535f
        val botRight = 160f * b.scale
        if (RecoveredRaidersMath.fused(botRight, -0.5f, b.x) < -botXLimit) b = b.copy(x = RecoveredRaidersMath.fused(botRight, 0.5f, -botXLimit))
        if (botXLimit < RecoveredRaidersMath.fused(botRight, 0.5f, b.x)) b = b.copy(x = RecoveredRaidersMath.fused(botRight, -0.5f, botXLimit))
        if (RecoveredRaidersMath.fused(85f * b.scale, -0.5f, b.y) < -420f) b = b.copy(y = RecoveredRaidersMath.fused(85f * b.scale, 0.5f, -420f))

        // When that value reaches 150, the upper y of the slopes, the squid uses the narrower 485
        // limit instead of 545.
        val squidXLimit = if (150f <= RecoveredRaidersMath.fused(120f * s.scale, 0.5f, s.y)) 485f else 545f
        val squidRight = 120f * s.scale
        if (RecoveredRaidersMath.fused(squidRight, -0.5f, s.x) < -squidXLimit) s = s.copy(x = squidRight * 0.5f - squidXLimit, vx = -s.vx)
        if (squidXLimit < RecoveredRaidersMath.fused(squidRight, 0.5f, s.x)) s = s.copy(x = RecoveredRaidersMath.fused(squidRight, -0.5f, squidXLimit), vx = -s.vx)
        return b to s
    }

    // Moves the body back onto the sloped edge from (tx, ty) to (bx, by) when the point (px, py) has crossed it
    private fun slope(s: Body, px: Float, py: Float, tx: Float, ty: Float, bx: Float, by: Float): Body {
        val gradient = (by - ty) / (bx - tx)
        val intercept = RecoveredRaidersMath.fused(-tx, gradient, ty)
        // Acts only when py lies between the endpoints' y values, in either order, and the point
        // is not on the allowed side of the line.
        if ((ty <= py && py <= by || py <= ty && by <= py) && !(RecoveredRaidersMath.fused(px, gradient, intercept) >= py)) {
            // Solves the edge line for x at height py, then adds the body's offset from the probe
            // point so the body itself moves.
            val newX = (py - intercept) / gradient + (s.x - px)
            val normalX = (if (gradient >= 0f) 1f else -1f) * (1f / sqrt(RecoveredRaidersMath.fused(abs(gradient), abs(gradient), 1f)))
            // For the right slope the gradient is -225/60 = -3.75, so normalX is negative and a
            // squid still moving right is reflected.
            if (s.vx != 0f && (s.vx < 0f) != (normalX < 0f)) return s.copy(x = newX, vx = -s.vx)
            if (s.vy <= 0f) return s.copy(x = newX)
            val magnitude = sqrt(RecoveredRaidersMath.fused(s.vx, s.vx, s.vy * s.vy))
            // Treat a near-zero speed as no direction
            val inverse = if (magnitude <= Float.fromBits(701287629)) 0f else 1f / magnitude
            val nx = s.vx * inverse
            val ny = s.vy * inverse
            val horizontal = if (normalX < 0f) min(normalX, nx) else max(normalX, nx)
            return s.copy(x = newX, vx = magnitude * horizontal, vy = magnitude * ny)
        }
        return s
    }
}
