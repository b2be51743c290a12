/*
 * Moves a view offset toward a target derived from velocity and reports each movement through the
 * translate callback. start aims along (vx, vy) with length 18 * vy / maxSpeed. Each advance moves
 * by half the target's length; on arrival the target flips to the opposite side, scaled by (10 -
 * counter) / 10, until the tenth arrival sets it to zero. Once the offset is back near zero, the
 * leftover is undone and cleared.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

class RecoveredMiningCamera {
    var targetX = 0f
    var targetY = 0f
    var currentX = 0f
    var currentY = 0f
    var counter = 0

    private fun length(x: Float, y: Float) =
        (sqrt(RecoveredRaidersMath.fused(x, x, y * y).toDouble())).toFloat()

    private fun normal(x: Float, y: Float): Pair<Float, Float> {
        val magnitude = length(x, y)
        // Near-zero lengths give a zero direction instead of being divided by.
        if (magnitude <= Float.fromBits(0x29CCCCCD)) return 0f to 0f
        // Rescale before normalizing when the length overflows.
        if (magnitude == Float.POSITIVE_INFINITY) {
            val scaledX = x * Float.fromBits(0x1F3504F4)
            val scaledY = y * Float.fromBits(0x1F3504F4)
            val inverse = 1f / length(scaledX, scaledY)
            return scaledX * inverse to scaledY * inverse
        }
        val inverse = 1f / magnitude
        return x * inverse to y * inverse
    }

    fun start(vx: Float, vy: Float, maxSpeed: Float) {
        val magnitude = 18f * vy / maxSpeed
        val direction = normal(vx, vy)
        targetX = magnitude * direction.first
        targetY = magnitude * direction.second
        currentX = 0f
        currentY = 0f
        counter = 0
    }

    fun advance(translate: (Float, Float) -> Unit) {
        if (targetX == 0f && targetY == 0f && currentX == 0f && currentY == 0f) return
        val dx = targetX - currentX
        val dy = targetY - currentY
        val direction = normal(dx, dy)
        val distance = length(dx, dy)
        // A zero target has no length to halve, so the offset returns to rest in one move.
        var step = if (targetX == 0f && targetY == 0f) distance else length(targetX, targetY) / 2f
        // Example: a target of (0, 9) from rest first moves 4.5; on the next call the target
        // becomes (0, -8.1) while this step still uses the old direction, so the offset reaches 9.
        if (distance <= step) {
            counter++
            if (counter < 10) {
                val magnitude = length(targetX, targetY)
                val reverse = normal(-targetX, -targetY)
                val factor = (10 - counter) / 10f
                targetX = magnitude * reverse.first * factor
                targetY = magnitude * reverse.second * factor
            } else {
                targetX = 0f
                targetY = 0f
            }
            step = distance
        }
        val x = direction.first * step
        val y = direction.second * step
        currentX += x
        currentY += y
        translate(x, y)
        if (abs(currentX) <= Float.fromBits(0x34000000) &&
            abs(currentY) <= Float.fromBits(0x34000000)
        ) {
            // Translating by the negated leftover makes the reported moves sum to zero.
            translate(-currentX, -currentY)
            currentX = 0f
            currentY = 0f
        }
    }
}
