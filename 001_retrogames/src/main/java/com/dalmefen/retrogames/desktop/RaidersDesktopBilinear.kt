/*
 * draw first checks that the source is a plain packed RGB raster and that the transform, composite
 * and clip allow a pixel-exact blit. It then builds per-axis lookup tables keyed on the sizes and
 * inverse scales, reusing them and the output image while that key is unchanged. Each output row
 * blends two horizontally interpolated source rows held in a two-slot cache, and the result is
 * drawn untransformed at the integer translation.
 */
package com.dalmefen.retrogames.desktop

import java.awt.AlphaComposite
import java.awt.Graphics2D
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.awt.image.SinglePixelPackedSampleModel

import kotlin.math.floor

/**
 * Fixed-point separable bilinear upscaler for packed INT_RGB images drawn under an axis-aligned,
 * pixel-aligned transform. Returns false whenever this fast path does not apply.
 */
internal class RaidersDesktopBilinear {
    private var key: List<Any>? = null
    private var image: BufferedImage? = null
    private var x0 = IntArray(0)
    private var x1 = IntArray(0)
    private var xf = IntArray(0)
    private var y0 = IntArray(0)
    private var y1 = IntArray(0)
    private var yf = IntArray(0)
    private var rowRb = LongArray(0)
    private var rowGreen = IntArray(0)

    fun draw(g: Graphics2D, source: BufferedImage, width: Float, height: Float): Boolean {
        if (source.type != BufferedImage.TYPE_INT_RGB) return false
        val raster = source.raster
        val model = raster.sampleModel as? SinglePixelPackedSampleModel ?: return false
        val buffer = raster.dataBuffer as? DataBufferInt ?: return false
        // Requires one unshifted bank whose length is exactly width*height, with a stride equal to
        // the width, so pixel (x,y) is data[y*width+x].
        if (raster.sampleModelTranslateX != 0 || raster.sampleModelTranslateY != 0 ||
            model.scanlineStride != source.width || buffer.offset != 0 ||
            buffer.numBanks != 1 || buffer.data.size != source.width * source.height
        ) return false

        val transform = g.transform
        if (transform.shearX != 0.0 || transform.shearY != 0.0 ||
            transform.scaleX <= 0.0 || transform.scaleY <= 0.0
        ) return false
        if (g.composite != AlphaComposite.SrcOver && g.composite != AlphaComposite.Src) return false
        // A rectangular clip that covers the whole drawn area cannot affect the blit, so it is
        // allowed; any other clip falls back.
        g.clip.let { clip ->
            if (clip != null && (clip !is Rectangle2D || !clip.contains(0.0, 0.0, width.toDouble(), height.toDouble()))) {
                return false
            }
        }
        val deviceWidth = width * transform.scaleX
        val deviceHeight = height * transform.scaleY
        // Output size and origin must be whole device pixels so the result can be drawn with an
        // identity transform.
        if (deviceWidth != floor(deviceWidth) || deviceHeight != floor(deviceHeight) ||
            transform.translateX != floor(transform.translateX) ||
            transform.translateY != floor(transform.translateY)
        ) return false
        val dw = deviceWidth.toInt()
        val dh = deviceHeight.toInt()
        // Only enlargements within the size limits take this path.
        if (dw <= source.width || dh <= source.height || dw > 1536 || dh > 1536 ||
            dw.toLong() * dh > 1_048_576L
        ) return false

        // Source pixels per device pixel. For example, a 320-wide source drawn at width 320 with
        // scaleX 2.5 gives 1/(2.5*1) = 0.4.
        val ix = 1.0 / (transform.scaleX * (width.toDouble() / source.width))
        val iy = 1.0 / (transform.scaleY * (height.toDouble() / source.height))
        val required = listOf<Any>(source.width, source.height, dw, dh, ix, iy)
        if (required != key) {
            key = required
            image.let { existing -> if (existing == null || existing.width != dw || existing.height != dh) image = BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB) }
            axisTables(dw, source.width, ix).also { table ->
                x0 = table[0]; x1 = table[1]; xf = table[2]
            }
            axisTables(dh, source.height, iy).also { table ->
                y0 = table[0]; y1 = table[1]; yf = table[2]
            }
            rowRb = LongArray(dw * 2)
            rowGreen = IntArray(dw * 2)
        }

        val sourcePixels = (source.raster.dataBuffer as DataBufferInt).data
        val target = image!!
        val targetPixels = (target.raster.dataBuffer as DataBufferInt).data
        // Source row held in each slot, with -1 meaning empty; even rows go to slot 0 and odd rows
        // to slot 1.
        val cached = intArrayOf(-1, -1)
        for (y in 0 until dh) {
            // y1 is either y0+1 or the same clamped row, so the two rows always occupy different
            // slots or share one, and neighbouring output rows mostly reuse them.
            val a = prepareRow(dw, cached, source, sourcePixels, y0[y])
            val b = prepareRow(dw, cached, source, sourcePixels, y1[y])
            val fy = yf[y]
            val keep = 256 - fy
            val row = y * dw
            for (x in 0 until dw) {
                // Red and blue lie 32 bits apart, so one multiply blends both. Row values already
                // carry a factor of 256 and the weights sum to 256, so the 0x8000 added in each
                // lane rounds and the 16-bit shift removes the total factor of 65536.
                val rb = (rowRb[a + x] * keep + rowRb[b + x] * fy + 0x800000008000L) ushr 16
                val green = ((rowGreen[a + x] * keep + rowGreen[b + x] * fy + 0x8000) ushr 16)
                targetPixels[row + x] = 0xff000000.toInt() or
                    ((rb ushr 16).toInt() and 0xff0000) or
                    (green shl 8) or
                    (rb.toInt() and 0xff)
            }
        }

        val copy = g.create() as Graphics2D
        try {
            copy.transform = AffineTransform()
            copy.drawImage(target, transform.translateX.toInt(), transform.translateY.toInt(), null)
        } finally {
            copy.dispose()
        }
        return true
    }

    /**
     * Moves red to bits 32-39 and keeps blue in bits 0-7, so each lane can grow by 65536 without
     * overlapping the other.
     */
    private fun rb(value: Int): Long = ((value and 0xff0000).toLong() shl 16) or (value and 0xff).toLong()

    private fun axisTables(destination: Int, source: Int, inverse: Double): Array<IntArray> {
        val lo = IntArray(destination)
        val hi = IntArray(destination)
        val frac = IntArray(destination)
        // Positions are 32.32 fixed point, and start centres the sample at inverse/2 - 1/2. With
        // inverse 0.4, pixel 0 maps to -0.3, giving lo 0, hi 0 and frac 179; pixel 1 maps to 0.1,
        // giving lo 0, hi 1 and frac 25.
        val step = (inverse * 4294967296.0).toLong()
        val start = (inverse * 0.5 * 4294967296.0).toLong() - (1L shl 31)
        for (i in 0 until destination) {
            val position = start + i.toLong() * step
            val left = (position shr 32).toInt()
            lo[i] = left.coerceIn(0, source - 1)
            hi[i] = (left + 1).coerceIn(0, source - 1)
            frac[i] = ((position ushr 24) and 0xff).toInt()
        }
        return arrayOf(lo, hi, frac)
    }

    private fun prepareRow(
        width: Int,
        cached: IntArray,
        source: BufferedImage,
        pixels: IntArray,
        row: Int,
    ): Int {
        // Row parity picks the slot; a row already held there is reused, otherwise it is
        // recomputed in place.
        val slot = row and 1
        val offset = slot * width
        if (cached[slot] == row) return offset
        val base = row * source.width
        for (x in 0 until width) {
            val fx = xf[x]
            val keep = 256 - fx
            val a = pixels[base + x0[x]]
            val b = pixels[base + x1[x]]
            // Keeps the horizontal blend unrounded and scaled by 256, so rounding happens only
            // once, in the vertical pass.
            rowRb[offset + x] = rb(a) * keep + rb(b) * fx
            rowGreen[offset + x] = (((a ushr 8) and 0xff) * keep + ((b ushr 8) and 0xff) * fx)
        }
        cached[slot] = row
        return offset
    }
}
