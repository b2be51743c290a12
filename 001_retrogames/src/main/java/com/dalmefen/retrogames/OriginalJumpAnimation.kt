package com.dalmefen.retrogames

/**
 * Selects one of four jump frames:
 * 0 squid, 1 squid3, 2 squid4, 3 squid5.
 */
object OriginalJumpAnimation {
    private val textures = listOf("squid", "squid3", "squid4", "squid5")

    /**
     * Charging 25 ticks gives 1 + 2 = 3. With no charge, the frame steps back by one toward 0.
     */
    fun advance(previous: Int, chargeTicks: Int): Int =
        (if (chargeTicks > 0) 1 + chargeTicks / 10 else previous - 1).coerceIn(0, 3)

    /**
     * Out-of-range frames clamp rather than throw.
     */
    fun texture(frame: Int): String = textures[frame.coerceIn(0, 3)]
}
