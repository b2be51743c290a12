/*
 * Advances a cart's speeds one frame at a time, always returning a new State copy. `update` turns
 * input into horizontal and vertical speed, `reboundFromWall` reverses the cart after an impact,
 * and `positionVertically` sets its height. The `gold` and `damageAnimation` flags choose the
 * speed tables. `braking`, `heldFrames` and the saved speeds carry over between calls, so each
 * call must get the state the previous one returned.
 */
package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.min

object RecoveredMiningMotion {
    /**
     * Reverses vx and makes vy a tenth of its size with the opposite sign, so vy 10 becomes -1;
     * damageAnimation then fixes update's target at 1 and turns off boosting and braking.
     */
    fun reboundFromWall(s: State): State = s.copy(vx = -s.vx, vy = s.vy * -0.1f, heldFrames = 0, damageAnimation = true)

    fun positionVertically(s: State, damageActive: Boolean): State {
        if (damageActive) return s
        // Braking keeps the current height; otherwise the cart snaps back to 300.
        if (s.braking) return s.copy(x = s.x + 0f, y = s.y + 0f)
        return s.copy(y = 300f)
    }

    fun update(s: State, axis: Float, heldMask: Int): State {
        var target = when {
            s.damageAnimation -> 1f
            s.gold -> 9f
            else -> 3f
        }
        // Reads the previous frame's braking flag, so a brake doubles the target only from the
        // frame after it starts.
        if (s.braking) target *= 2f
        target = when {
            heldMask and 0x40000 != 0 -> -target
            heldMask and 0x80000 != 0 -> target
            else -> target * axis
        }
        // Direction -1 means the target is zero, 1 means it is positive, and 0 means it is
        // negative.
        val direction = when {
            target == 0f -> -1
            target >= 0f -> 1
            else -> 0
        }
        // heldFrames counts consecutive frames in one direction, up to 120; gold fixes it at 120.
        val heldFrames = when {
            s.gold -> 120
            s.direction == direction -> minOf(s.heldFrames + 1, 120)
            else -> 0
        }
        var boosting = false
        var braking = false
        var brakeFrames = 0
        var savedVx = s.savedVx
        var savedVy = s.savedVy
        if (s.gold) {
            boosting = true
        } else if (!s.damageAnimation) {
            // If none of the bits in 0x4021 is set, the cart brakes, and the speeds it had when
            // the brake began are kept in savedVx and savedVy.
            boosting = heldMask and 0x4021 != 0
            braking = !boosting
            if (braking) {
                if (!s.braking) {
                    savedVx = s.vx
                    savedVy = s.vy
                }
                // Rises while it is at most 20, so it stops at 21, and goes back to 0 when braking
                // ends.
                brakeFrames = s.brakeFrames + if (s.brakeFrames <= 20) 1 else 0
            }
        }
        val minimumSpeed = if (s.gold) 16f else 4f
        val cap = if (s.gold) 16f else 13.5f
        var vy = s.vy
        if (boosting) vy = min(cap, vy + if (s.gold) 0.15f else 0.03f)
        if (vy >= minimumSpeed) {
            if (braking) vy = RecoveredRaidersMath.fused(0.02f, minimumSpeed - vy, vy)
            if (!boosting && !braking && vy > minimumSpeed) vy = RecoveredRaidersMath.fused(0.02f, minimumSpeed - vy, vy)
        } else if (!boosting) {
            vy = min(minimumSpeed, vy + 0.03f)
        }
        val releaseAccel = if (s.gold) 1f else 0.2f
        val controlAccel = if (s.gold) 3f else 0.3f
        // Example: axis 0.5, no mask bits, and neither gold nor braking gives target 1.5 and
        // direction 1, so vx 0 becomes min(1.5, 0.3) = 0.3.
        val vx = when (direction) {
            -1 -> when {
                s.vx < 0f -> min(0f, s.vx + releaseAccel)
                s.vx > 0f -> max(0f, s.vx - releaseAccel)
                else -> s.vx
            }
            0 -> when {
                target < s.vx -> max(target, s.vx - controlAccel)
                else -> min(target, s.vx + releaseAccel)
            }
            else -> when {
                s.vx < target -> min(target, s.vx + controlAccel)
                else -> max(target, s.vx - releaseAccel)
            }
        }
        return s.copy(
            x = s.x + vx,
            y = s.y + 0f,
            vx = vx,
            vy = vy,
            direction = direction,
            targetVx = target,
            heldFrames = heldFrames,
            boosting = boosting,
            braking = braking,
            brakeFrames = brakeFrames,
            savedVx = savedVx,
            savedVy = savedVy,
        )
    }

    data class State(
        val x: Float = 0f,
        val y: Float = 300f,
        val vx: Float = 0f,
        val vy: Float = 0f,
        val savedVx: Float = 0f,
        val savedVy: Float = 0f,
        val direction: Int = -1,
        val targetVx: Float = 0f,
        val heldFrames: Int = 0,
        val brakeFrames: Int = 0,
        val boosting: Boolean = false,
        val braking: Boolean = false,
        val gold: Boolean = false,
        val damageAnimation: Boolean = false,
    )
}
