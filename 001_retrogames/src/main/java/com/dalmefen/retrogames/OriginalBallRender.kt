/*
 * Turns ball-game state into textured quads in a source space 1280 units wide, then maps them onto
 * a 360-by-360 screen and draws them through a Painter. The colour, player, ball and target
 * helpers build values from stage, state and kind. `backdrop` and `court` paint the static layers.
 * `draw` places one quad, and `screenX`/`screenY` plus `SCALE` convert every position and size on
 * the way.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

object OriginalBallRender {
    data class Color(
        val red: Float,
        val green: Float,
        val blue: Float,
        val alpha: Float = 1f,
    )

    data class Quad(
        val texture: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val rotation: Float = 0f,
        val color: Color = Color(1f, 1f, 1f),
    ) {
        /**
         * Row-major 3x4 affine matrix. The first column is the x-axis rotated and scaled by width,
         * the second is the y-axis scaled by height, and x and y translate; with rotation 0 it is
         * just diag(width, height).
         */
        fun matrix(): List<Float> {
            val cos = cos(rotation)
            val sin = sin(rotation)
            return listOf(
                width * cos, -height * sin, 0f, x,
                width * sin, height * cos, 0f, y,
                0f, 0f, 1f, 0f,
            )
        }
    }

    /**
     * Raises each RGB channel to the power 2.2 and leaves alpha unchanged; for example 0.5 becomes
     * about 0.218.
     */
    private fun linear(color: Color): Color = Color(
        color.red.pow(2.2f),
        color.green.pow(2.2f),
        color.blue.pow(2.2f),
        color.alpha,
    )

    fun backgroundColor(stage: Int): Color = linear(backgroundBase(stage))

    /**
     * Three tiers: stage 10 or below (including zero or negative), 11 to 20, and above 20.
     */
    fun backgroundBase(stage: Int): Color = when {
        stage > 20 -> Color(0.5f, 0.4f, 1f)
        stage > 10 -> Color(0.4f, 0f, 0.8f)
        else -> Color(0.2f, 0.2f, 0.4f)
    }

    fun snowColor(stage: Int): Color = linear(snowBase(stage))

    /**
     * Snow alpha also changes by tier: 0.3, then 0.2, then 0.4.
     */
    fun snowBase(stage: Int): Color = when {
        stage > 20 -> Color(1f, 1f, 0f, 0.4f)
        stage > 10 -> Color(0.5f, 1f, 1f, 0.2f)
        else -> Color(0f, 0.7f, 1f, 0.3f)
    }

    const val SCALE = 0.28125f // 360 / 1280
    const val SOURCE_Y_OFFSET = -72f // (360 - 504) / 2

    /**
     * State 2 picks a jump frame by jumpTicks and falls back to the first frame outside 0..3.
     * State 3 spins by 45 degrees per stateTick, stored as negative radians.
     */
    fun player(state: Int, jumpTicks: Int, stateTicks: Int, receiveAngle: Float, x: Float, y: Float): Quad = Quad(
        when (state) {
            1 -> "squid4"
            2 -> listOf("squid2", "squid3", "squid4", "squid5")[if (jumpTicks in 0..3) jumpTicks else 0]
            else -> "squid"
        },
        x,
        y + SOURCE_Y_OFFSET,
        48f,
        48f,
        when (state) {
            // Degrees to radians.
            3 -> -(stateTicks * 45f) * 0.017453292f
            1 -> receiveAngle
            else -> 0f
        },
    )

    /**
     * Returns null when state is 0. Used 0 or 1 draws the small ball; 2 or more switches to
     * "zapfish". The size is the diameter, so used 1 gives 36 source units, about 10.1 screen
     * pixels.
     */
    fun ball(state: Int, used: Int, x: Float, y: Float): Quad? = if (state == 0) null else Quad(
        if (used < 2) "ball-small" else "zapfish",
        x,
        y + SOURCE_Y_OFFSET,
        OriginalBallRules.ballRadius(used) * 2f,
        OriginalBallRules.ballRadius(used) * 2f,
    )

    fun target(state: Int, kind: Int, rotation: Float, x: Float, y: Float): Quad? = if (state == 0) null else Quad(
        OriginalBallRules.texture(kind),
        x,
        y + SOURCE_Y_OFFSET,
        OriginalBallRules.enemyRadius(kind) * 2f,
        OriginalBallRules.enemyRadius(kind) * 2f,
        rotation,
    )

    /**
     * Already in source coordinates, so no SOURCE_Y_OFFSET is added. The floor centre lands at
     * screen y 180 + 284 * 0.28125 = 259.875.
     */
    fun floor(): Quad = Quad("classic-platform", 0f, -284f, 1280f, 24f)
    fun net(): Quad = Quad("vball-net", 0f, -242f, 24f, 60f)

    /**
     * Source x 0 maps to screen 180; screenY flips the axis so larger source y moves up the
     * screen.
     */
    fun screenX(x: Float): Float = 180f + x * SCALE
    fun screenY(sourceY: Float): Float = 180f - sourceY * SCALE

    /**
     * Packs the colour as ARGB with alpha in the top byte.
     */
    private fun encoded(color: Color): Int = (encodedChannel(color.alpha) shl 24) or
        (encodedChannel(color.red) shl 16) or
        (encodedChannel(color.green) shl 8) or
        encodedChannel(color.blue)

    /**
     * Clamping keeps out-of-range floats from spilling into the neighbouring byte; 0.4 becomes
     * 102.
     */
    private fun encodedChannel(value: Float): Int = (value * 255f).roundToInt().coerceIn(0, 255)

    // `left`/`top`/`width`/`height` are the rect this draw fills; defaults fill the whole board.
    fun backdrop(
        p: Painter,
        stage: Int,
        left: Float = 0f,
        top: Float = 0f,
        width: Float = 360f,
        height: Float = 360f,
    ) {
        p.rect(left, top, width, height, encoded(backgroundBase(stage)))
        val color = snowBase(stage)
        // 180 - 168 * 0.28125 = 132.75, which is the screen row where the star texture's v = 0
        // sits.
        val screen = screenY(168f)
        val tile = 135f
        // Tiles across one 360-wide screen (360 / tile), centred on 0.5.
        val span = 2.6666667f
        // UVs come from absolute screen position, so a partial rect lines up with a full-board
        // draw. With the defaults, u runs from -0.833 to 1.833 and v from -0.983 to 1.683.
        p.imageRepeatedTinted(
            "classic-stars",
            left,
            top,
            width,
            height,
            0.5f - span * 0.5f + left / tile,
            (top - screen) / tile,
            0.5f - span * 0.5f + (left + width) / tile,
            (top + height - screen) / tile,
            color.red,
            color.green,
            color.blue,
            color.alpha,
        )
    }

    fun court(p: Painter) {
        // The floor repeats 53 times horizontally and the net 2.5 times vertically, with UVs
        // centred on 0.5; the floor's u therefore runs from -26 to 27.
        for ((quad, repeats) in listOf(
            floor() to (53f to 1f),
            net() to (1f to 2.5f),
        )) {
            // The floor becomes 360 by 6.75 screen pixels.
            val width = quad.width * SCALE
            val height = quad.height * SCALE
            p.imageRepeatedTinted(
                quad.texture,
                screenX(quad.x) - width * 0.5f,
                screenY(quad.y) - height * 0.5f,
                width,
                height,
                0.5f - repeats.first * 0.5f,
                0.5f - repeats.second * 0.5f,
                0.5f + repeats.first * 0.5f,
                0.5f + repeats.second * 0.5f,
                1f,
                1f,
                1f,
                1f,
            )
        }
    }

    fun draw(p: Painter, quad: Quad) {
        val width = quad.width * SCALE
        val height = quad.height * SCALE
        // The radian rotation becomes degrees and is negated, because screenY flips the vertical
        // axis.
        p.imageTintedRotated(
            quad.texture,
            screenX(quad.x) - width * 0.5f,
            screenY(quad.y) - height * 0.5f,
            width,
            height,
            -quad.rotation * 180f / PI.toFloat(),
            quad.color.red,
            quad.color.green,
            quad.color.blue,
            quad.color.alpha,
        )
    }
}
