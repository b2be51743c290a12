/*
 * Gathers the landing screen's texture list and wraps the traced text drawer, then provides the
 * pure maths the landing scene relies on. coast moves a body one step under constant force with
 * exponential drag, breakdown splits a finished run into score parts, and time formats seconds for
 * display. None of them hold state, so any of them can be called in any order.
 */
package com.dalmefen.retrogames

import kotlin.math.exp
import kotlin.math.max

object LandingPresentation {
    /**
     * distinct() drops names that more than one source lists, so each texture shows up only once.
     */
    val textureNames = (
        OriginalRaidersCountdown.textureNames +
            RecoveredLandingPresentation.textureNames +
            RecoveredLandingPresentation.sceneTextureNames +
            LandingTracedPresentation.textureNames +
            RaidersActor.bank("Landing_Jump").textureNames +
            RaidersActor.bank("Landing_Land").textureNames
        ).distinct()

    const val OBSERVED_GRAVITY = 22.1f
    const val OBSERVED_DRAG = 0.447f

    fun text(
        p: Painter,
        text: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int = 0xFFF6F2E9.toInt(),
        centered: Boolean = false,
    ) = LandingTracedPresentation.text(p, text, x, y, size, centered)

    data class Motion(val dx: Float, val dy: Float, val vx: Float, val vy: Float)

    fun coast(
        vx: Float,
        vy: Float,
        ax: Float = 0f,
        ay: Float = OBSERVED_GRAVITY,
        dt: Float,
    ): Motion {
        // Solves dv/dt = a - k·v exactly, with k = OBSERVED_DRAG, rather than stepping it, so the
        // result does not depend on how dt is split; dt = 0 gives decay 1 and a zero displacement.
        val decay = exp(-OBSERVED_DRAG * dt)
        // This is the integral of decay over dt, about 0.958 for dt = 0.1; it scales the starting
        // velocity into a distance and the force into a velocity change.
        val progress = (1f - decay) / OBSERVED_DRAG
        val forceIntegral = (dt - progress) / OBSERVED_DRAG
        return Motion(
            vx * progress + ax * forceIntegral,
            vy * progress + ay * forceIntegral,
            vx * decay + ax * progress,
            vy * decay + ay * progress,
        )
    }

    data class Breakdown(val clear: Int, val time: Int, val coin: Int, val landing: Int) {
        val total get() = clear + time + coin + landing
    }

    /**
     * Example: 12.7 s, 3 coins and landing 200 give 500 + 120 + 90 + 200 = 910; negative time or
     * coins count as zero.
     */
    fun breakdown(seconds: Float, coins: Int, landing: Int) = Breakdown(
        500,
        max(0, seconds.toInt()) * 10,
        coins.coerceAtLeast(0) * 30,
        landing,
    )

    fun time(seconds: Float): String {
        // Truncates rather than rounds, so 3.19 gives tenths 31 and "3.1"; negative input shows
        // "0.0".
        val tenths = (seconds.coerceAtLeast(0f) * 10).toInt()
        return "${tenths / 10}.${tenths % 10}"
    }
}
