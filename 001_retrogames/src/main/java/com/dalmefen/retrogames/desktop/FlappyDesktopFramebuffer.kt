/*
 * render fits the 288x512 logical playfield into the target size, runs the caller's draw callback
 * on the painter, copies its pixels into a backing image and blits that. The painter and its image
 * are rebuilt together whenever the pixel size or profile changes. Textures are converted lazily
 * from the name-keyed image map and cached for the object's lifetime.
 */
package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.FlappyFramebufferPainter
import com.dalmefen.retrogames.Painter

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt

import kotlin.math.ceil

/**
 * Java2D host for the shared Flappy framebuffer painter. It draws a frame into a logical-size ARGB
 * raster and then scales that raster onto the target graphics with nearest-neighbour sampling.
 */
internal class FlappyDesktopFramebuffer(
    private val images: Map<String, BufferedImage>,
    private val profile: FlappyFramebufferPainter.Profile = FlappyFramebufferPainter.Profile.RGB565,
) {
    private val textures = HashMap<String, FlappyFramebufferPainter.Texture>()
    private var raster: FlappyFramebufferPainter? = null
    private var image: BufferedImage? = null
    fun render(g: Graphics2D, width: Float, height: Float, draw: (Painter, Float, Float) -> Unit): Boolean =
        render(g, width, height, profile, draw)

    fun render(
        g: Graphics2D,
        width: Float,
        height: Float,
        profile: FlappyFramebufferPainter.Profile,
        draw: (Painter, Float, Float) -> Unit,
    ): Boolean {
        if (width <= 0f || height <= 0f) return false
        // Uniform scale that fits 288x512 inside the target. For example, 576x800 gives min(2.0,
        // 1.5625) = 1.5625, so the logical size is 368.64x512 and the raster is 369x512.
        val scale = minOf(width / 288f, height / 512f)
        val logicalWidth = width / scale
        val logicalHeight = height / scale
        val pixelWidth = ceil(logicalWidth).toInt()
        val pixelHeight = ceil(logicalHeight).toInt()
        // Returns false instead of allocating a raster over 2048 pixels on a side, which happens
        // when one target dimension is far larger in proportion than the other.
        if (pixelWidth > 2048 || pixelHeight > 2048) return false

        val painter = raster
        if (painter == null || painter.width != pixelWidth || painter.height != pixelHeight ||
            painter.profile != profile
        ) {
            raster = FlappyFramebufferPainter(pixelWidth, pixelHeight, ::textureFor, profile)
            // Row-major INT ARGB raster that the painter's pixels are copied straight into.
            image = BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB)
        }
        val frame = raster!!
        frame.begin()
        draw(frame, logicalWidth, logicalHeight)
        // Writes straight into the image's backing int array, so the painter and the image must
        // have equal dimensions, which the rebuild above keeps true.
        frame.pixels().copyInto((image!!.raster.dataBuffer as DataBufferInt).data)

        // Draws through a disposable copy so the clip and interpolation hint do not leak into the
        // caller's graphics.
        val copy = g.create() as Graphics2D
        try {
            copy.clip(Rectangle2D.Float(0f, 0f, width, height))
            copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            copy.drawImage(image, AffineTransform.getScaleInstance(scale.toDouble(), scale.toDouble()), null)
        } finally {
            copy.dispose()
        }
        return true
    }

    private fun textureFor(name: String): FlappyFramebufferPainter.Texture? =
        textures.getOrPut(name) {
            // Because getOrPut is inline, this return exits textureFor with null and caches
            // nothing, so a missing name is looked up again on every request.
            val source = images[name] ?: return null
            FlappyFramebufferPainter.Texture(
                source.width,
                source.height,
                source.getRGB(0, 0, source.width, source.height, null, 0, source.width),
            )
        }
}
