/*
 * Draws a frame through a CRT filter at the target's device resolution. The draw callback paints
 * into an offscreen RGB image sized from the target size times the graphics transform's scale. The
 * filter turns those pixels into a second image, which is drawn back over the target rectangle.
 * Both images are kept between calls and rebuilt only when the pixel size changes.
 */
package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.Painter
import com.dalmefen.retrogames.RaidersCrt
import com.dalmefen.retrogames.RaidersCrtFilter
import com.dalmefen.retrogames.RaidersCrtFrame
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import kotlin.math.hypot

/** CRT post-process filter for the desktop renderer. */
class RaidersDesktopCrt(
    private val images: Map<String, BufferedImage>,
) {
    private val filter = RaidersCrtFilter()
    private var source: BufferedImage? = null
    private var output: BufferedImage? = null
    private val flappy = FlappyDesktopFramebuffer(images)
    private val enlargement = RaidersDesktopBilinear()

    /** Returns false when the target size is empty. */
    fun render(
        g: Graphics2D,
        width: Float,
        height: Float,
        frame: RaidersCrtFrame,
        draw: (Painter) -> Unit,
    ): Boolean {
        if (width <= 0f || height <= 0f) return false
        val transform = g.transform
        // Each hypot is the length of a transformed axis, so a 2x transform with width 100 passes
        // 200.
        val (w, h) = RaidersCrt.dimensions(
            (width * hypot(transform.scaleX, transform.shearY)).toFloat(),
            (height * hypot(transform.shearX, transform.scaleY)).toFloat(),
        )
        // On the first call the null width differs from w, so this also allocates both images.
        if (source?.width != w || source?.height != h) {
            source = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            output = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        }
        val source = source!!
        val raster = (source.raster.dataBuffer as DataBufferInt).data
        val canvas = source.createGraphics()
        try {
            canvas.color = Color.BLACK
            canvas.fillRect(0, 0, w, h)
            // Lets draw use width×height units while still filling all w×h pixels.
            canvas.scale(w / width.toDouble(), h / height.toDouble())
            draw(AwtPainter(canvas, images, flappy, this))
        } finally {
            canvas.dispose()
        }
        // The filter reads the source pixels directly, and its result overwrites output's backing
        // array.
        filter.apply(raster, w, h, frame, w / width, h / height)
            .copyInto(((output!!.raster.dataBuffer) as DataBufferInt).data)
        val copy = g.create() as Graphics2D
        try {
            copy.clip(Rectangle2D.Float(0f, 0f, width, height))
            val enlarged = enlargement.draw(copy, output!!, width, height)
            // If enlargement.draw returns false, Java2D scales w×h back to width×height.
            if (!enlarged) {
                copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                copy.drawImage(output, AffineTransform.getScaleInstance(width.toDouble() / w, height.toDouble() / h), null)
            }
        } finally {
            copy.dispose()
        }
        return true
    }
}
