/*
 * Builds the jump game's backdrop: a solid color per stage group and a tiled star texture tinted
 * with that group's snow color, whose texture window scrolls with phase and camera. state derives
 * the colors and window; draw paints them through the Painter, widening the window for screens
 * larger than 360 units.
 */
package com.dalmefen.retrogames

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Background and snow colors per stage group, plus the scrolling star layer.
 * Colors are kept in sRGB; [Color.linear] converts them.
 */
object OriginalJumpBackground {
    data class Color(val r: Float, val g: Float, val b: Float, val a: Float = 1f) {
        fun linear() = Color(r.pow(2.2f), g.pow(2.2f), b.pow(2.2f), a)
        fun argb(): Int =
            ((a * 255).roundToInt() shl 24) or ((r * 255).roundToInt() shl 16) or
                ((g * 255).roundToInt() shl 8) or (b * 255).roundToInt()
    }

    data class State(
        val background: Color,
        val snow: Color,
        val linearBackground: Color,
        val linearSnow: Color,
        val u0: Float,
        val v0: Float,
        val u1: Float,
        val v1: Float,
    )

    /** Advances the scroll phase by -0.0003 per frame. */
    fun nextPhase(phase: Float): Float = phase - 0.0003f

    fun state(stage: Int, phase: Float, camera: Float, referenceHeight: Float = 360f): State {
        // Stages 1 to 10 give group 0, 11 to 20 group 1, 21 and above group 2; zero or negative
        // stages fall to group 0.
        val group = ((stage - 1) / 10).coerceIn(0, 2)
        val bg = when (group) {
            0 -> Color(0.2f, 0.2f, 0.4f)
            1 -> Color(0.0f, 0.3f, 0.3f)
            else -> Color(0.5f, 0.4f, 1.0f)
        }
        val snow = when (group) {
            0 -> Color(0.85f, 0.45f, 1.0f, 0.3f)
            1 -> Color(0.4f, 0.8f, 0.0f, 0.4f)
            else -> Color(1.0f, 1.0f, 1.0f, 0.5f)
        }
        val dx = sin(phase) * 0.1f
        val dy = phase - camera / referenceHeight
        // The window is always one unit square, offset by dx and dy; phase 0 with camera 180 gives
        // v0 -0.5 and v1 0.5.
        return State(bg, snow, bg.linear(), snow.linear(), -0.5f + dx + 0.5f, -0.5f + dy + 0.5f,
            0.5f + dx + 0.5f, 0.5f + dy + 0.5f)
    }

    fun draw(p: Painter, stage: Int, phase: Float, camera: Float, width: Float, height: Float) {
        val field = state(stage, phase, camera)
        p.rect(0f, 0f, width, height, field.background.argb())
        // Widen the texture window beyond the 360x360 reference size.
        val rx = (width - 360f) / 720f
        // A 720-wide screen gives rx 0.5, so the window spans two units and the stars tile twice
        // at the same scale.
        val ry = (height - 360f) / 720f
        p.imageRepeatedTinted("classic-stars", 0f, 0f, width, height,
            field.u0 - rx, field.v0 - ry, field.u1 + rx, field.v1 + ry,
            field.snow.r, field.snow.g, field.snow.b, field.snow.a)
    }
}
