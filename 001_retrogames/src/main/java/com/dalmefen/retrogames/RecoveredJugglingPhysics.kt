package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.floor

object RecoveredJugglingPhysics {
    const val GROUND = -420f
    /**
     * Works out to -377.5.
     */
    const val ROBOT_Y = GROUND + 42.5f
    const val IKA_Y = -390f
    const val INITIAL_GRAVITY = 0.14897959f

    private val heights = floatArrayOf(750f, 500f, 625f, 625f)
    private val rotateSpeed = floatArrayOf(1.0f, 0.6f, 0.6f, 0.55f)
    private val rotateDecay = floatArrayOf(0.9995f, 0.997f, 0.999f, 0.998f)
    private val types = intArrayOf(0, 1, 2, 0, 1, 3, 0)

    data class Spawn(val x: Float, val y: Float, val gravity: Float, val delay: Int)
    data class Return(val vx: Float, val vy: Float, val gravity: Float, val spinSpeed: Float)

    /**
     * Slots outside 0..6 clamp, so later slots reuse type 0.
     */
    fun type(slot: Int) = types[slot.coerceIn(types.indices)]
    fun height(type: Int) = heights[type]
    fun spinDecay(type: Int) = rotateDecay[type]

    // Further same-side waiters alternate around the base position in 120-unit steps.
    fun spawn(left: Boolean, sameSideWaiting: Int, first: Boolean): Spawn {
        // Waiters 1, 2, 3, 4 give offsets -1, +1, -2, +2.
        val offset = if (sameSideWaiting == 0) 0 else {
            val index = sameSideWaiting - 1
            (if ((index and 1) == 0) -1 else 1) * (1 + (index ushr 1))
        }
        // Offsets point toward center on either side; the first left-side waiter sits at -440.
        val x = (if (left) -320f else 320f) + (if (left) 1 else -1) * 120f * offset
        // Spawn height is 310. Only the first ball has no 140-frame delay.
        return Spawn(x, -GROUND - 110f, INITIAL_GRAVITY, if (first) 0 else 140)
    }

    fun returned(x: Float, y: Float, type: Int, unitRandom: Float): Return {
        // unitRandom in [0, 1) gives an offset in [-200, 200).
        val offset = 400f * unitRandom - 200f
        return returnedWithOffset(x, y, type, offset)
    }

    fun returnedWithOffset(x: Float, y: Float, type: Int, offset: Float): Return {
        // Aims at the mirrored spot on the other side plus the offset, kept
        // inside that side, and reaches the type's height over 140 frames.
        val target = if (x < 0f) {
            (x + 320f * 2f + offset).coerceIn(130f, 510f)
        } else {
            (x - 320f * 2f + offset).coerceIn(-510f, -130f)
        }
        val horizontal = target - x
        val vertical = heights[type] - (y - GROUND)
        // The apex is vy/gravity = 70 frames away and vy * 35 = vertical above launch. Type 0 from
        // the ground gives vy of about 21.4 and gravity of about 0.306.
        val vy = vertical * 4f / 140f
        val gravity = (vy + vy) / 140f
        val spin = abs(horizontal) * rotateSpeed[type] / 640f * if (x < 0f) 1f else -1f
        // Horizontal travel completes after 140 frames, as the ball falls back to launch height.
        return Return(horizontal / 140f, vy, gravity, spin)
    }

    // Balls that waited long enough always go; otherwise a ball heading for the
    // same side must be below a share of its peak that grows with the wait.
    fun permitsRelease(waitX: Float, wait: Int, delay: Int, otherX: Float, otherY: Float, otherVx: Float, otherType: Int): Boolean {
        // After 450 frames the ball is released regardless.
        if (wait > 75 * 6) return true
        val side = if (waitX < 0f) -1 else 1
        // Release if the other ball is heading away, or is still and on the other side; zero vx
        // counts as rightward.
        if ((if (otherVx < 0f) -1 else 1) != side && (otherVx != 0f || (if (otherX < 0f) -1 else 1) != side)) return true
        // With delay 0 the share reaches 1.0 at wait 450. With delay 140 it reaches only about
        // 0.92.
        val ease = (wait - delay - 180).coerceAtLeast(0) / 270f
        val hysteresis = 0.85f + ease * 0.14999998f
        return otherY - GROUND <= heights[otherType] * hysteresis
    }

    fun displayPosition(x: Float, y: Float, bodyWidth: Float, bodyHeight: Float): Pair<Float, Float> {
        // Snaps to a 5-unit grid from the -640 edge, shifted 2.5 for odd sizes; x = 3 gives 0.
        val floorX = floor((x + 640f) / 5f) * 5f - 640f + if (bodyWidth.toInt() and 1 != 0) 2.5f else 0f
        val floorY = floor((y + 480f) / 5f) * 5f - 480f + if (bodyHeight.toInt() and 1 != 0) 2.5f else 0f
        return floorX to floorY
    }
}
