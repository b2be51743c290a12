/*
 * Gives an ARGB pixel buffer a CRT look on the CPU: a separable Gaussian blur, a sub-pixel
 * horizontal shift of red and blue, then a per-row scanline gain, all with integer weights scaled
 * to 4096. apply rebuilds kernels, shifts and row gains only when size, frame or scale change. It
 * then blurs pixels into scratch and back into pixels, and writes the final image into scratch.
 * The caller's pixels are overwritten, and the returned array is the reused scratch buffer, which
 * the next call overwrites.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * CPU CRT filter: Gaussian blur, red/blue horizontal shift and scanline gain,
 * all in fixed point with a scale of 4096.
 *
 * Memoizes kernels, shifts and scanline gains per (size, frame, scale).
 */
internal class RaidersCrtFilter {
    private var scratch = IntArray(0)
    /**
     * Null until the first call, so the first apply always builds the tables.
     */
    private var cached: List<Any>? = null
    private var horizontal = IntArray(0)
    private var vertical = IntArray(0)
    private var rows = IntArray(0)
    private var redBase = 0; private var redFraction = 0
    private var blueBase = 0; private var blueFraction = 0

    /**
     * Builds 2r+1 taps with r = ceil(3σ) clamped to 1..64, and moves the rounding residue into the
     * centre tap so the taps sum to exactly 4096; σ=0.41 gives r=2 and about [0,190,3716,190,0].
     */
    private fun kernel(sigma: Double): IntArray {
        if (sigma < 0.05) return intArrayOf(4096)
        val radius = ceil(3 * sigma).toInt().coerceIn(1, 64)
        val raw = DoubleArray(radius * 2 + 1) { exp(-((it - radius) * (it - radius)).toDouble() / (2 * sigma * sigma)) }
        val sum = raw.sum()
        val weights = IntArray(raw.size) { (raw[it] / sum * 4096).roundToInt() }
        weights[radius] += 4096 - weights.sum()

        // Trim zero weights from both ends.
        var edge = 0
        // Trims zero taps from both ends together, so the kernel stays centred; σ=0.41 ends as
        // three taps.
        while (edge < radius && weights[edge] == 0 && weights[weights.lastIndex - edge] == 0) edge++
        return if (edge == 0) weights else weights.copyOfRange(edge, weights.size - edge)
    }

    fun apply(
        pixels: IntArray,
        width: Int,
        height: Int,
        frame: RaidersCrtFrame,
        scaleX: Float,
        scaleY: Float,
    ): IntArray {
        require(width > 0 && height > 0 && pixels.size >= width * height)
        if (scratch.size != width * height) scratch = IntArray(width * height)

        // Frame is a data class, so equal frame values reuse the cached tables.
        val key = listOf(width, height, frame, scaleX, scaleY)
        if (cached != key) {
            cached = key
            val p = frame.profile
            horizontal = kernel((p.sigmaX * frame.texelSize * scaleX).toDouble())
            vertical = kernel((p.sigmaY * frame.texelSize * scaleY).toDouble())
            var offset = -p.redOffset * frame.texelSize * scaleX
            // Floor splits the offset into whole pixels and a 4096ths fraction, so -1.5 becomes
            // base -2 and fraction 2048.
            redBase = floor(offset).toInt(); redFraction = ((offset - redBase) * 4096).roundToInt()
            offset = -p.blueOffset * frame.texelSize * scaleX
            blueBase = floor(offset).toInt(); blueFraction = ((offset - blueBase) * 4096).roundToInt()
            // Clamping keeps the division in sinc away from zero.
            val period = max(0.001, (p.period * frame.texelSize * scaleY).toDouble())
            // At period 1, sinc is zero, so rows get a flat gain: depth 0.24 gives 0.88, or 3604.
            val sinc = sin(PI / period) / (PI / period)
            rows = IntArray(height) { y ->
                val distance = ((y + 0.5) - frame.originY * scaleY) / period + p.phase
                ((1.0 - p.scanlineDepth * 0.5 * (1 + cos(2 * PI * distance) * sinc)) * 4096)
                    .roundToInt().coerceIn(0, 4096)
            }
        }

        // The vertical pass reads the horizontal result, and pixels holds the blur before the
        // shift step.
        blur(pixels, scratch, width, height, horizontal, true)
        blur(scratch, pixels, width, height, vertical, false)

        for (y in 0 until height) {
            val row = y * width
            val gain = rows[y]
            for (x in 0 until width) {
                fun shift(base: Int, fraction: Int, bits: Int): Int {
                    // Blends two neighbouring samples by the fraction, clamping indices at the row
                    // edges.
                    val a = (pixels[row + (x + base).coerceIn(0, width - 1)] ushr bits) and 0xff
                    val b = (pixels[row + (x + base + 1).coerceIn(0, width - 1)] ushr bits) and 0xff
                    return (a * (4096 - fraction) + b * fraction + 2048) shr 12
                }
                val red = shift(redBase, redFraction, 16)
                val blue = shift(blueBase, blueFraction, 0)
                val green = (pixels[row + x] ushr 8) and 0xff
                val r = (red * gain + 2048) shr 12
                val g = (green * gain + 2048) shr 12
                val b = (blue * gain + 2048) shr 12
                // Alpha is always forced to opaque.
                scratch[row + x] = -0x1000000 or (r shl 16) or (g shl 8) or b
            }
        }
        return scratch
    }

    private fun blur(src: IntArray, dst: IntArray, width: Int, height: Int, weights: IntArray, horizontal: Boolean) {
        // A single tap is the identity, so src is copied unchanged.
        if (weights.size == 1) { src.copyInto(dst, 0, 0, width * height); return }
        val radius = weights.size / 2
        for (y in 0 until height) for (x in 0 until width) {
            var r = 0; var g = 0; var b = 0
            weights.forEachIndexed { index, weight ->
                val sampleX = if (horizontal) (x + index - radius).coerceIn(0, width - 1) else x
                val sampleY = if (horizontal) y else (y + index - radius).coerceIn(0, height - 1)
                val color = src[sampleY * width + sampleX]
                r += ((color ushr 16) and 0xff) * weight
                g += ((color ushr 8) and 0xff) * weight
                b += (color and 0xff) * weight
            }
            val finalRed = (r + 2048) shr 12
            val finalGreen = (g + 2048) shr 12
            val finalBlue = (b + 2048) shr 12
            dst[y * width + x] = -0x1000000 or (finalRed shl 16) or (finalGreen shl 8) or finalBlue
        }
    }
}
