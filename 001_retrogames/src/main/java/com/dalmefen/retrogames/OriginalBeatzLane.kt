/*
 * Builds drawable quads and lane lines for a rhythm lane in a 1280x720 source space with the
 * origin at the centre, where the lane sits at y -256. Notes scroll along that line from the right
 * toward a fixed hit marker. Projection scales these source coordinates to the real screen and
 * draws each quad through a Painter. When touchNeutral is set, marker textures and the lane go to
 * RhythmPresentation shapes instead of images.
 */
package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object OriginalBeatzLane {
    private const val NOTE_WIDTH = 48.301888f
    private const val NOTE_HEIGHT = 48f

    data class Color(
        val red: Float,
        val green: Float,
        val blue: Float,
        val alpha: Float = 1f,
    ) {
        fun values(): List<Float> = listOf(red, green, blue, alpha)

        /**
         * Raises each colour channel to the power 2.2 and leaves alpha unchanged; for example, 0.3
         * becomes about 0.071.
         */
        fun linear(): Color =
            Color(
                red.pow(2.2f),
                green.pow(2.2f),
                blue.pow(2.2f),
                alpha,
            )
    }

    data class Quad(
        val texture: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val zScale: Float = 1f,
        val color: Color = Color(1f, 1f, 1f),
    ) {
        /**
         * A row-major 3x4 matrix with width, height and zScale on the diagonal and the x, y
         * translation in the fourth column.
         */
        fun matrix(): List<Float> =
            listOf(
                width,
                0f,
                0f,
                x,
                0f,
                height,
                0f,
                y,
                0f,
                0f,
                zScale,
                0f,
            )
    }

    data class LaneLine(
        val width: Float,
        val base: Color,
    ) {
        /**
         * Spans the full source width, from -640 to 640, at the lane height of -256.
         */
        val start: List<Float> =
            listOf(-640f, -256f, 0f)
        val end: List<Float> =
            listOf(640f, -256f, 0f)

        /**
         * Recomputed from base on every read.
         */
        val color: Color
            get() = base.linear()
    }

    fun lines(mode: Int): List<LaneLine> {
        val result = mutableListOf<LaneLine>()
        // In mode 2, a thick dark-red line is added before the grey line, so it comes first in the
        // list.
        if (mode == 2) {
            result.add(LaneLine(12f, Color(0.2f, 0f, 0f)))
        }
        result.add(LaneLine(2f, Color(0.3f, 0.3f, 0.3f)))
        return result
    }

    /**
     * Sits on the lane at x -480, with both sides at 24 times scale, and also passes scale as
     * zScale.
     */
    fun hit(scale: Float): Quad =
        Quad("beatz-hit", -480f, -256f, scale * 24f, scale * 24f, scale)

    fun note(
        state: Int,
        type: Int,
        progress: Float,
    ): Quad? {
        // Notes more than two progress units behind, and notes in state 2 or 3, produce no quad.
        if (progress < -2f || state == 2 || state == 3) {
            return null
        }

        return Quad(
            texture = OriginalBeatzPresentation.marker(type, false),
            x = 520f - 1000f * progress,
            y = -256f,
            width = NOTE_WIDTH,
            height = NOTE_HEIGHT,
            color = Color(1f, 1f, 1f, if (state == 1) 0.4f else 1f),
        )
    }

    fun reaction(
        type: Int,
        filled: Boolean,
        x: Float,
        y: Float,
    ): Quad =
        Quad(
            texture = OriginalBeatzPresentation.marker(type, filled),
            x = x,
            y = y,
            width = NOTE_WIDTH,
            height = NOTE_HEIGHT,
        )

    /**
     * A black quad with an empty texture that covers the whole 1280x720 source area.
     */
    fun background(): Quad =
        Quad("", 0f, 0f, 1280f, 720f, color = Color(0f, 0f, 0f))

    class Projection(
        val width: Float,
        val height: Float,
        val touchNeutral: Boolean = false,
    ) {
        // Both axes use the width-based scale; for example, a 1920-wide screen gives scale 1.5.
        val scale = width / 1280f
        val laneY = height * .515f

        // With width 1920, x(-480) is 960 - 720 = 240.
        fun x(sourceX: Float): Float = width * .5f + sourceX * scale

        // Source y -256 maps exactly onto laneY, and larger source y values move up the screen.
        fun y(sourceY: Float): Float = laneY - (sourceY + 256f) * scale

        fun draw(
            p: Painter,
            quad: Quad,
        ) {
            val drawWidth = quad.width * scale
            val drawHeight = quad.height * scale
            // Picks the shape kind from the texture prefix; textures with none of these prefixes
            // always use the image path.
            val kind =
                when {
                    quad.texture.startsWith("beatz-left") -> 0
                    quad.texture.startsWith("beatz-right") -> 1
                    quad.texture.startsWith("beatz-both") -> 2
                    else -> null
                }
            if (touchNeutral && kind != null) {
                // Radius never drops below a minimum relative to the smaller screen side
                val size = max(drawWidth / 2, min(width, height) * 14f / 360f)
                RhythmPresentation.note1(
                    p,
                    kind,
                    quad.texture.endsWith("-fill"),
                    x(quad.x),
                    y(quad.y),
                    size,
                    quad.color.alpha,
                )
                return
            }
            // Centres the scaled image on the projected point.
            p.imageAlpha(
                quad.texture,
                x(quad.x) - drawWidth * .5f,
                y(quad.y) - drawHeight * .5f,
                drawWidth,
                drawHeight,
                quad.color.alpha,
            )
        }

        fun drawLane(
            p: Painter,
            mode: Int,
            heldScale: Float,
        ) {
            if (touchNeutral) {
                RhythmPresentation.lane1(p, width, height, x(-480f), laneY, heldScale)
                return
            }

            for (line in lines(mode)) {
                // The stroke colour is picked from mode and width rather than from line.color; the
                // literals match the base colours, not the linear() values.
                val color =
                    if (mode == 2 && line.width == 12f) {
                        0xFF33_0000.toInt()
                    } else {
                        0xFF4D_4D4D.toInt()
                    }
                // Each line runs across the whole screen at laneY, with its thickness scaled.
                p.line(0f, laneY, width, laneY, color, line.width * scale)
            }
            // Drawn after the lines, so the hit marker appears on top of them.
            draw(p, hit(heldScale))
        }
    }
}
