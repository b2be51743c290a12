/*
 * Picks the digit from ticks (3 below 39, 2 below 79, then 1) and draws it as a 512-unit square
 * centred on a 1280x960 layout scaled to the screen.
 */
package com.dalmefen.retrogames

object OriginalRaidersCountdown {
    val textureNames = (1..3).map { "raiders-countdown-$it" }

    fun digit(ticks: Int) = when {
        ticks < 39 -> 3
        ticks < 79 -> 2
        else -> 1
    }

    fun render(p: Painter, width: Float, height: Float, digit: Int) {
        p.imageMapped(
            "raiders-countdown-${digit.coerceIn(1, 3)}",
            384f * width / 1280f,
            224f * height / 960f,
            512f * width / 1280f,
            512f * height / 960f,
            0x00ffffff,
            0xffffffff.toInt(),
        )
    }
}
