/*
 * Works out CRT-effect frame sizing for four supported games. dimensions shrinks a size uniformly
 * so that neither axis exceeds MAX_AXIS and the pixel count stays within MAX_PIXELS, and it never
 * enlarges it. frame instead builds a RaidersLayout and pairs a per-game texel size with the
 * layout's top.
 */
package com.dalmefen.retrogames

import kotlin.math.floor
import kotlin.math.sqrt

internal object RaidersCrt {
    const val MAX_PIXELS = 262144
    const val MAX_AXIS = 768

    val approximate = RaidersCrtProfile()

    fun dimensions(width: Float, height: Float): Pair<Int, Int> {
        require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)
        // The smallest of the three limits wins: 2000x500 gets 0.384 from the axis cap, which
        // gives roughly 768x192.
        val scale = minOf(
            1.0,
            MAX_AXIS.toDouble() / maxOf(width, height),
            sqrt(MAX_PIXELS.toDouble() / (width.toDouble() * height))
        )
        return maxOf(1, floor(width * scale).toInt()) to
            maxOf(1, floor(height * scale).toInt())
    }

    fun isSupported(id: GameId): Boolean = id in setOf(
        GameId.MINING, GameId.LANDING, GameId.HOPPING, GameId.JUGGLING
    )

    fun frame(
        id: GameId,
        width: Float,
        height: Float,
        round: Boolean = false,
        compact: Boolean = false
    ): RaidersCrtFrame? {
        if (width <= 0f || height <= 0f || !isSupported(id)) return null
        val layout = RaidersLayout(width, height, round, compact)
        // With fieldWidth 640, the texel is 2.5 for LANDING and 2 for MINING.
        val texel = when (id) {
            GameId.LANDING -> 1.25f * layout.fieldWidth / 320f
            GameId.HOPPING, GameId.JUGGLING -> 1.125f * layout.fieldHeight / 360f
            else -> layout.fieldWidth / 320f
        }
        return RaidersCrtFrame(texel, layout.top)
    }
}
