/*
 * Decides what happens when a squid's lifted top, scale * 120 combined with y by
 * RecoveredRaidersMath.fused, falls below -480; otherwise the squid is returned unchanged and
 * nothing is awarded.
 */
package com.dalmefen.retrogames

object RecoveredHoppingRecovery {
    data class Outcome(val squid: RecoveredHoppingSquid.State, val botMode: Int, val timerFrames: Int, val awarded: Boolean)

    fun apply(squid: RecoveredHoppingSquid.State, botX: Float, botGold: Boolean, timerFrames: Int): Outcome {
        val liftedTop = RecoveredRaidersMath.fused(120f * squid.scale, 0.5f, squid.y)
        if (liftedTop >= -480f) return Outcome(squid, if (botGold) 2 else 0, timerFrames, false)

        /**
         * Each recovery costs 600 frames, so 500 frames clamps to 0, which awards without
         * resetting the squid.
         */
        val nextTimer = (timerFrames - 600).coerceIn(0, 5999)
        if (nextTimer == 0) {
            return Outcome(squid, if (botGold) 2 else 0, nextTimer, true)
        }

        // The squid is put back at the bot's x position.
        val reset = RecoveredHoppingSquid.State(
            x = botX,
            y = 400f,
            vx = 0f,
            vy = 0f,
            recoveryCounter = 0,
            recovering = true
        )
        return Outcome(reset, if (botGold) 3 else 0, nextTimer, true)
    }
}
