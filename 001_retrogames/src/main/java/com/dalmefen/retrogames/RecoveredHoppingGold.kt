/*
 * Moves a hopping gold actor whose fields live in an immutable State that each change replaces
 * through copy, next to an animation clock. reset parks it disabled and hidden, spawn enables it
 * with counter 1, and each advanceActor call then steps it, first lifting it upward and later
 * pulling it toward a target, with display coordinates snapped to a 5-unit grid unless snap is
 * false.
 */
package com.dalmefen.retrogames

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

class RecoveredHoppingGold {
    data class State(val x: Float = 0f, val y: Float = 0f, val oldX: Float = 0f, val oldY: Float = 0f, val mode: Int = 0, val counter: Int = 0, val enabled: Boolean = false, val visible: Boolean = false, val displayX: Float = 0f, val displayY: Float = 0f, val scaleX: Float = 1f, val scaleY: Float = 1f)

    var state = State()
    val clock = RecoveredHoppingAnimation.Clock(31, true)

    init {
        reset()
    }

    // Snaps a coordinate to a 5-unit grid measured from the given origin offset.
    private fun quantize(v: Float, origin: Float): Float = floor((v + origin) / 5f) * 5f - origin

    fun reset(initialX: Float = 0f, initialY: Float = 0f) {
        state = state.copy(x = initialX, y = initialY, mode = 0, counter = 0, enabled = false, visible = false, displayX = quantize(initialX, 640f), displayY = quantize(initialY, 480f), scaleX = 1f, scaleY = 1f)
        clock.frame = 0f
        clock.speed = 1f
        clock.flags = 2048
        clock.loopByte = 1
    }

    fun spawn(x: Float, y: Float) {
        state = state.copy(x = x, y = y, mode = 3, counter = 1, enabled = true, visible = true, displayX = quantize(x, 640f), displayY = quantize(y, 480f))
    }

    fun advanceActor(targetX: Float, targetY: Float, snap: Boolean = true) {
        if (!state.enabled) return
        state = state.copy(oldX = state.x, oldY = state.y)
        // oldX and oldY are recorded before this check, so a counter below 1 leaves the previous
        // position equal to the current one.
        if (state.counter < 1) return
        val value = state.counter + 1
        var x = state.x
        var y = state.y
        // Straight after spawn, counter 1 gives value 2, so the else branch lifts y by (1 -
        // sqrt(8/9)) * 15, about 0.86; value 3 starts the chase with t = 0, so the actor does not
        // move on that step.
        if (value >= 3) {
            var dx = targetX - x
            var dy = targetY - y
            var len = sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
            if (len <= Float.fromBits(701287629)) {
                dx = 0f
                dy = 0f
            } else {
                // Rescale before normalising so an overflowing length becomes finite again.
                if (len == Float.POSITIVE_INFINITY) {
                    val factor = Float.fromBits(523568372)
                    dx *= factor
                    dy *= factor
                    len = sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
                }
                dx *= 1f / len
                dy *= 1f / len
            }
            // The step length eases from 0 up to 35 at value 23 and then stays at 35; value 13
            // gives t = 0.5 and w of about 4.69.
            val t = min(1f, (value - 3) / 20f)
            val w = 35f * (1f - sqrt(1f - t * t))
            x += dx * w
            y += dy * w
        } else {
            val t = value / 3f - 1f
            y -= (1f - sqrt(1f - t * t)) * 15f
        }
        state = state.copy(x = x, y = y, counter = value, displayX = if (snap) quantize(x, 640f) else x, displayY = if (snap) quantize(y, 480f) else y)
    }
}
