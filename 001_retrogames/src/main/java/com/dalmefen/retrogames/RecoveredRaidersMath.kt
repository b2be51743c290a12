/*
 * Provides float arithmetic that rounds a multiply-add as one fused step, and builds one-step ball
 * and animation updates on it that return new values.
 */
package com.dalmefen.retrogames

object RecoveredRaidersMath {

    // Computes a * b + c in double precision and corrects the float rounding on exact ties.
    fun fused(a: Float, b: Float, c: Float): Float {
        val base = a.toDouble() * b.toDouble()
        val rounded = base + c.toDouble()
        val virtual = rounded - base
        // Error is the exact part of base + c lost in the double addition; base itself is exact,
        // since a product of two floats fits in a double.
        val error = (base - (rounded - virtual)) + (c.toDouble() - virtual)
        val value = rounded.toFloat()
        // On an exact halfway double, toFloat rounds to even, but a nonzero error shows which side
        // the true sum lies on, so that neighbour is returned.
        if (error > 0.0 && value.toDouble() < rounded && Math.abs(value) <= Float.MAX_VALUE) {
            val up = nextUp(value).toDouble()
            if (rounded == (value.toDouble() + up) * 0.5) return nextUp(value)
        }
        if (error < 0.0 && value.toDouble() > rounded && Math.abs(value) <= Float.MAX_VALUE) {
            val down = nextDown(value).toDouble()
            if (rounded == (value.toDouble() + down) * 0.5) return nextDown(value)
        }
        return value
    }

    private fun nextUp(v: Float): Float =
        if (v == 0f) Float.MIN_VALUE
        else Float.fromBits(v.toBits() + if (v > 0f) 1 else -1)

    private fun nextDown(v: Float): Float =
        if (v == 0f) -Float.MIN_VALUE
        else Float.fromBits(v.toBits() + if (v > 0f) -1 else 1)

    data class BallStep(val x: Float, val y: Float, val velocityX: Float, val velocityY: Float, val wait: Int)

    /**
     * Mode 2 freezes the ball and counts waits; otherwise position moves by the old velocity and
     * vy drops by gravity * speed, e.g. 2 - 0.5 * 1 = 1.5.
     */
    fun ballStep(x: Float, y: Float, vx: Float, vy: Float, gravity: Float, speed: Float, mode: Int, wait: Int): BallStep =
        if (mode == 2) BallStep(x, y, vx, vy, wait + 1)
        else BallStep(x + speed * vx, y + speed * vy, vx, fused(-gravity, speed, vy), wait)

    data class AnimationStep(val frame: Float, val speed: Float)

    fun animationStep(frame: Float, speed: Float, delta: Float, duration: Int, mode: Int): AnimationStep {
        if (speed == 0f) return AnimationStep(frame, speed)
        val next = fused(speed, delta, frame)
        var returnedFrame = next
        var returnedSpeed = speed
        // Mode 0 stops, 1 wraps, 2 bounces: duration 10, frame 9, speed 2, delta 1 gives next 11,
        // so mode 1 returns 1 and mode 2 returns 9 with speed -2.
        if (speed > 0f && next >= duration) {
            when (mode) { 0 -> { returnedFrame = duration.toFloat(); returnedSpeed = 0f }
                1 -> returnedFrame = next - duration
                2 -> { returnedFrame = duration - next + duration; returnedSpeed = -speed } }
        } else if (speed < 0f && next <= 0f) {
            when (mode) { 0 -> { returnedFrame = 0f; returnedSpeed = 0f }
                1 -> returnedFrame = next + duration
                2 -> { returnedFrame = -next; returnedSpeed = -speed } }
        }
        return AnimationStep(returnedFrame, returnedSpeed)
    }
}
