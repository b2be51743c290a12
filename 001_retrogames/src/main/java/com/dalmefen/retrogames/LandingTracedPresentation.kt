/*
 * Draws the traced landing art: animated fan and goal frames chosen from a tick count, the rotated
 * bot with its side flames, and bitmap text cut from an 8×8 glyph sheet. Each pose function maps
 * ticks onto a fixed loop, so callers only need to pass a steadily rising counter. Drawing goes
 * straight to the Painter it is given and keeps no state between calls.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object LandingTracedPresentation {
    val textureNames = listOf(
        "raiders-landing-bot",
        "raiders-landing-fire-0",
        "raiders-landing-fire-1",
        "raiders-landing-fire-2",
        "landing-traced-bot",
        "landing-traced-crystal",
        "landing-traced-font",
    ) + (0..4).map { "landing-traced-jet-$it" } +
        (0..2).map { "landing-traced-goal-$it" } +
        (0..3).map { "landing-traced-fan-$it" } +
        listOf("green", "red").flatMap { c -> (0..2).map { "landing-traced-fish-$c-$it" } }

    const val OBSERVED_PIXEL_SCALE = 1.25f

    /**
     * The loop is 14 ticks long: pose 0 holds for 3 ticks, poses 1 and 2 for 4 each, and pose 3
     * for 3 (ticks 11 to 13).
     */
    fun fanPose(ticks: Long) = when ((ticks.coerceAtLeast(0) % 14).toInt()) {
        in 0..2 -> 0
        in 3..6 -> 1
        in 7..10 -> 2
        else -> 3
    }

    /**
     * The loop is 64 ticks long, split into 40 ticks of pose 0, 16 of pose 1 and 8 of pose 2.
     */
    fun goalPose(ticks: Long) = when ((ticks.coerceAtLeast(0) % 64).toInt()) {
        in 0..39 -> 0
        in 40..55 -> 1
        else -> 2
    }

    fun bot(p: Painter, x: Float, y: Float, angle: Float, left: Boolean, right: Boolean) {
        val degrees = angle * 180f / PI.toFloat()
        val s = OBSERVED_PIXEL_SCALE
        if (left || right) {
            val ca = cos(angle); val sa = sin(angle)
            listOf(-1, 1).forEach { side ->
                if (if (side < 0) left else right) {
                    // Rotates the local offset (side·8s, 12s) by the angle, so each flame stays 10
                    // px to its side and 15 px below the centre in the bot's own frame.
                    val fx = x + ca * side * 8 * s - sa * 12 * s
                    val fy = y + sa * side * 8 * s + ca * 12 * s
                    p.imageRotated("raiders-landing-fire-0", fx - 5, fy - 5, 10f, 10f, degrees)
                }
            }
        }
        p.imageRotated("raiders-landing-bot", x - 15, y - 15, 30f, 30f, degrees)
    }

    private val glyphRows = listOf(
        "0123456789",
        "ABCDEFGHIJ",
        "KLMNOPQRST",
        "UVWXYZ    ",
        "-./+!     ",
    )

    fun text(p: Painter, text: String, x: Float, y: Float, size: Float, centered: Boolean = false) {
        // Each glyph is one size wide, so centring shifts the start back by half the string's
        // width.
        val start = x - if (centered) text.length * size / 2 else 0f
        text.uppercase().forEachIndexed { index, c ->
            if (c == ' ') return@forEachIndexed
            for ((row, chars) in glyphRows.withIndex()) {
                val column = chars.indexOf(c)
                if (column >= 0) {
                    // The source cell is column·8, row·8 on the sheet, and y acts as the baseline
                    // with the glyph drawn upward from it.
                    p.imageRegion(
                        "landing-traced-font",
                        start + index * size,
                        y - size,
                        size,
                        size,
                        column * 8f,
                        row * 8f,
                        8f,
                        8f,
                    )
                    break
                }
            }
        }
    }
}
