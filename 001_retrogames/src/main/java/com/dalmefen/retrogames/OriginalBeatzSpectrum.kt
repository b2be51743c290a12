/*
 * Animates a 16-column spectrum display. Each tick smooths sixteen input levels into an eight-slot
 * history per column, then lights or fades that column's 16 blocks. It also moves a performer
 * under gravity, launching it upward when the level has risen over recent ticks. quads turns this
 * state into one performer quad plus 16 block quads per column, and draw projects them onto a
 * Painter, so tick must run before drawing to show new input.
 */
package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.sqrt

class OriginalBeatzSpectrum {
    /**
     * Block opacity stored at column * 16 + row: 1 below the level, otherwise dropping by 0.4 per
     * tick until it reaches 0.
     */
    val alpha = FloatArray(256)
    /**
     * Heights start at 24, the floor for level 0.
     */
    val height = FloatArray(16) { 24f }
    val velocity = FloatArray(16)
    val grounded = BooleanArray(16)
    /**
     * Eight-slot ring histories per column: slot head is newest, and (head + age) and 7 is age
     * ticks older.
     */
    internal val bands = Array(16) { FloatArray(8) }
    internal val levels = Array(16) { IntArray(8) }
    internal var head = 0
        private set

    fun tick(input: FloatArray) {
        require(input.size == 16 && input.all(Float::isFinite))
        val previous = head
        // Steps head backward modulo 8 (0 becomes 7), which keeps older values at higher offsets.
        head = (head + 7) and 7
        for (column in 0 until 16) {
            // Blends 20% of the previous value with 80% of the input, so level ends up in 0..16.
            val smoothed = fused(0.2f, bands[column][previous], 0.8f * input[column]).coerceIn(0f, 1f)
            bands[column][head] = smoothed
            levels[column][head] = (smoothed * 16).toInt()
        }
        for (column in 0 until 16) {
            val level = levels[column][head]
            for (row in 0 until 16) {
                val index = column * 16 + row
                alpha[index] = if (row < level) 1f else max(0f, alpha[index] - 0.4f)
            }
            // Moves while rising or airborne and applies 0.5 gravity per tick; a grounded column
            // at rest keeps zero velocity.
            if (velocity[column] > 0f || !grounded[column]) {
                height[column] += velocity[column]
                velocity[column] -= 0.5f
            } else {
                velocity[column] = 0f
            }
            val floor = (level + 1f) * 24f
            if (height[column] < floor) {
                var impulse = 0f
                var mass = 1f
                // Adds up rises over the last three steps, newest first, and stops at a drop; each
                // flat step cuts the weight by 0.25. Levels 5, 3, 3, 1 give 2 + 2 * 0.75 = 3.5, so
                // velocity becomes sqrt(3.5) * 1.3 plus any upward speed.
                for (age in 0..2) {
                    val difference = levels[column][(head + age) and 7] -
                        levels[column][(head + age + 1) and 7]
                    if (difference < 0) break
                    if (difference == 0) {
                        mass -= 0.25f
                    } else {
                        impulse = fused(difference.toFloat(), mass, impulse)
                    }
                }
                if (impulse > 0f) velocity[column] = fused(sourceSqrt(impulse), 1.3f, max(velocity[column], 0f))
                height[column] = floor
                grounded[column] = true
            } else {
                // The column stays airborne unless its height lands exactly on the floor.
                grounded[column] = height[column] == floor
            }
        }
    }

    /**
     * Centers the columns on x = 0: column 0 sits at -7.5 * CELL_WIDTH. Blocks stack 24 units
     * apart starting at -138, and the performer sits at -150 plus its height.
     */
    internal fun quads(score: Int, mode: Int): List<OriginalBeatzLane.Quad> = buildList {
        for (column in 0 until 16) {
            val x = (column - 7.5f) * CELL_WIDTH
            add(
                OriginalBeatzLane.Quad(
                    texture = OriginalBeatzPresentation.performer(column, score, mode),
                    x = x,
                    y = -150f + height[column],
                    width = CELL_WIDTH,
                    height = 48f,
                ),
            )
            for (row in 0 until 16) {
                val color = OriginalBeatzSpectrumPalette.rgb[row]
                add(
                    OriginalBeatzLane.Quad(
                        texture = "beatz-block",
                        x = x,
                        y = -138f + row * 24f,
                        width = CELL_WIDTH,
                        height = 24f,
                        color = OriginalBeatzLane.Color(color[0] / 255f, color[1] / 255f, color[2] / 255f, alpha[column * 16 + row]),
                    ),
                )
            }
        }
    }

    fun draw(p: Painter, width: Float, height: Float, score: Int, mode: Int) {
        val projection = OriginalBeatzLane.Projection(width, height)
        val scale = projection.scale
        for (quad in quads(score, mode)) {
            // Skips fully faded quads, then turns each scaled center into a top-left corner.
            if (quad.color.alpha <= 0f) continue
            val quadWidth = quad.width * scale
            val quadHeight = quad.height * scale
            p.imageTintedRotated(
                quad.texture,
                projection.x(quad.x) - quadWidth * 0.5f,
                projection.y(quad.y) - quadHeight * 0.5f,
                quadWidth,
                quadHeight,
                0f,
                quad.color.red,
                quad.color.green,
                quad.color.blue,
                quad.color.alpha,
            )
        }
    }

    companion object {
        const val CELL_WIDTH = 48.301888f

        /**
         * Computes first * second + third in double, then rounds the result to Float.
         */
        private fun fused(first: Float, second: Float, third: Float): Float = (
            first.toDouble() * second + third
            ).toFloat()

        // Square root from a reciprocal-root estimate refined by one Newton step.
        private fun sourceSqrt(value: Float): Float {
            val estimate = 1.0 / sqrt(value.toDouble())
            val square = (estimate * estimate).toFloat()
            val half = (estimate * 0.5).toFloat()
            return value * ((3.0 - square.toDouble() * value).toFloat() * half)
        }
    }
}
