/*
 * Works out the bounce of a hopping squid off a bot and moves it one frame at a time. Both
 * functions return a changed copy of the immutable State. rebound runs on contact and sets the new
 * vx, vy and jumpType. move then applies velocity and gravity. While recoveryCounter is below 90,
 * move pins the squid to the bot's spot and gives it no gravity.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object RecoveredHoppingSquid {
    data class State(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val gold: Boolean = false,
        val jumpType: Int = 0,
        val recoveryCounter: Int = 90,
        val recovering: Boolean = false,
        val recoveryContactFlag: Boolean = true,
        val scale: Float = 1f,
    )

    data class Bot(
        val x: Float,
        val vx: Float,
        val vy: Float,
        val width: Float = 160f,
        val scale: Float = 1f,
        val baseScale: Float = 1f,
        val gold: Boolean = false,
        val jumpDownPlaying: Boolean = false,
        val landingPlaying: Boolean = false,
        val highJumpCounter: Int = 0,
    )

    fun rebound(s: State, bot: Bot, contact: Boolean): State {
        if (!contact) return s
        /**
         * A bounce happens only when the squid's vy is below the bot's vy. Otherwise the state
         * comes back unchanged.
         */
        if (s.vy >= bot.vy) return s

        var newVy = if (s.gold) 19.5f else 17.3f
        var jumpType = 0
        /**
         * During the bot's landing or jump-down animation the bounce is cut to 80%, so 17.3
         * becomes 13.84.
         */
        if (bot.jumpDownPlaying || bot.landingPlaying) {
            newVy *= 0.8f
            jumpType = 3
        } else if (bot.vy > 0f) {
            newVy = RecoveredRaidersMath.fused(if (bot.gold) 0.45f else 0.63f, bot.vy, newVy)
            jumpType = 1
        }

        val deltaX = s.x - bot.x
        var newVx = 0f
        if (abs(deltaX) > 25f) {
            // The offset is divided by half the bot's scaled width. With deltaX 40, width 160 and
            // both scales 1, that is 40/80×5 = 2.5.
            newVx = deltaX / (bot.width * bot.baseScale * bot.scale * 0.5f) * if (s.gold) 6.5f else 5f
        }
        return s.copy(vx = RecoveredRaidersMath.fused(0.1f, bot.vx, newVx), vy = newVy, jumpType = jumpType)
    }

    fun move(
        s: State,
        botHighJumpCounter: Int,
        botX: Float = s.x,
        onBeforeGravity: ((State) -> Unit)? = null,
    ): State {
        var x = s.x
        var y = s.y
        var recoveryCounter = s.recoveryCounter
        // Each frame here moves from (botX, 400) by the velocity, and the counter rises toward 90.
        if (recoveryCounter < 90) {
            recoveryCounter++
            x = botX
            y = 400f
        }
        x += s.vx
        y += s.vy
        if (recoveryCounter < 90) {
            return s.copy(x = x, y = y, recoveryCounter = recoveryCounter)
        }

        // The callback only runs once recovery is over, and it sees the new position before
        // gravity.
        onBeforeGravity?.invoke(s.copy(x = x, y = y, recoveryCounter = recoveryCounter))

        var gravity = if (s.gold) 0.82f else 0.72f
        // A type-1 jump during the bot's high jump cuts gravity to 15%, so 0.72 becomes 0.108.
        if (s.jumpType == 1 && botHighJumpCounter > 0) {
            gravity *= 0.15f
        }
        return s.copy(
            x = x,
            y = y,
            vy = s.vy - gravity,
            recoveryCounter = recoveryCounter,
        )
    }
}
