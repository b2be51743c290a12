/*
 * Steps a hopping character one frame: position and vertical velocity come in and go out as a
 * Step, while horizontal speed and jump state persist between calls to tick.
 */
package com.dalmefen.retrogames

import kotlin.math.min

class RecoveredHoppingBot {
    var horizontalVelocity = 0f; private set
    var highJumpFrame = 0; private set
    private var jumpBuffer = -1

    fun queueJump() { jumpBuffer = 0 }
    fun cancelInput() { jumpBuffer = -1; highJumpFrame = 0 }

    data class Step(val x: Float, val y: Float, val velocityY: Float)

    fun tick(x: Float, y: Float, velocityY: Float, axis: Float, jumpHeld: Boolean): Step {
        var yVelocity = velocityY
        val grounded = y >= FLOOR && yVelocity >= 0f
        /**
         * A queued jump fires on the first grounded tick among the next four; on the fifth tick it
         * expires.
         */
        if (jumpBuffer >= 0) {
            jumpBuffer++
            if (jumpBuffer > 4) jumpBuffer = -1
            else if (grounded) {
                yVelocity = -990f * Y_SCALE
                highJumpFrame = 1
                jumpBuffer = -1
            }
        }
        if (highJumpFrame > 0) {
            // Starts at 2 on the jump tick, and held jump keeps it running through 10, so gravity
            // is cut to 5% for up to nine ticks.
            highJumpFrame++
            if (highJumpFrame > 10 || !jumpHeld) highJumpFrame = 0
        }
        val target = axis.coerceIn(-1f, 1f) * 11.5f
        /**
         * Eases toward the axis target by 6 per tick; for example, going from 0 to full right
         * gives 6, then 11.5.
         */
        horizontalVelocity = when {
            horizontalVelocity < target -> min(target, horizontalVelocity + 6f)
            horizontalVelocity > target -> maxOf(target, horizontalVelocity - 6f)
            else -> target
        }
        val nextX = (x + horizontalVelocity * X_SCALE).coerceIn(29.53125f, 330.46875f)
        val nextY = min(FLOOR, y + yVelocity / 60)
        yVelocity += 78f * Y_SCALE * if (highJumpFrame > 0) 0.05f else 1f
        if (nextY >= FLOOR && yVelocity >= 0f) yVelocity = 0f
        return Step(nextX, nextY, yVelocity)
    }

    companion object {
        const val X_SCALE = 9f / 32f
        const val Y_SCALE = 3f / 8f
        const val FLOOR = 312f
    }
}
