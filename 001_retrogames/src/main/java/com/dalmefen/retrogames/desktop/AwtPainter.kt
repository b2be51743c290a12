/*
 * Draws the shared Painter calls onto one Graphics2D, turning float coordinates into AWT fills,
 * strokes, strings and image draws with alpha-aware colours. Framebuffer and CRT requests are
 * handed, with the same graphics object, to the two injected helpers, and their boolean is
 * returned as is. Images are looked up by name in one map, and a name not in the map makes an
 * image call draw nothing. The image variants save the transform or composite, change it for one
 * draw and then set the saved value back. push and pop keep matching clip and transform stacks, so
 * calls must be balanced.
 */
package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.FlappyFramebufferPainter
import com.dalmefen.retrogames.Painter
import com.dalmefen.retrogames.RaidersCrtFrame
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * AWT implementation of the shared Painter.
 */
internal class AwtPainter @JvmOverloads constructor(
    private val g: Graphics2D,
    private val images: Map<String, BufferedImage>,
    private val flappy: FlappyDesktopFramebuffer = FlappyDesktopFramebuffer(images),
    private val crt: RaidersDesktopCrt = RaidersDesktopCrt(images)
) : Painter {
    /**
     * clips and transforms grow and shrink together, so the same index in each belongs to the same
     * push; a null clip means no clip was set.
     */
    private val clips = mutableListOf<Shape?>()
    private val transforms = mutableListOf<AffineTransform>()
    /**
     * A linked map keeps insertion order, so the first key is the oldest entry and is the one
     * dropped when the cache is full.
     */
    private val mappedImages = linkedMapOf<Triple<String, Int, Int>, BufferedImage>()

    init {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    }

    override fun raidersCrt(width: Float, height: Float, frame: RaidersCrtFrame, draw: Painter.() -> Unit): Boolean =
        crt.render(g, width, height, frame, draw)

    override fun flappyFramebuffer(width: Float, height: Float, profile: FlappyFramebufferPainter.Profile, draw: Painter.(Float, Float) -> Unit): Boolean =
        flappy.render(g, width, height, profile, draw)

    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) {
        g.color = Color(color, true)
        // AWT takes the corner arc as a diameter, hence radius times two; toInt truncates, so 10.9
        // becomes 10.
        g.fillRoundRect(x.toInt(), y.toInt(), w.toInt(), h.toInt(), (radius * 2f).toInt(), (radius * 2f).toInt())
    }

    override fun circle(x: Float, y: Float, r: Float, color: Int) {
        g.color = Color(color, true)
        // Centre and radius become a bounding box: x=20, r=5 gives a box from 15 with width 10.
        g.fillOval((x - r).toInt(), (y - r).toInt(), (r * 2f).toInt(), (r * 2f).toInt())
    }

    override fun line(x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float) {
        g.color = Color(color, true)
        // The new stroke stays on the graphics object and affects later outline draws.
        g.stroke = BasicStroke(width)
        g.drawLine(x.toInt(), y.toInt(), x2.toInt(), y2.toInt())
    }

    override fun text(text: String, x: Float, y: Float, size: Float, color: Int, centered: Boolean) {
        g.color = Color(color, true)
        g.font = Font("SansSerif", Font.BOLD, size.toInt())
        // Centring subtracts half the width measured with the font just set, using integer
        // division (41 pixels shifts by 20); y is the text baseline.
        g.drawString(text, x - if (centered) g.fontMetrics.stringWidth(text) / 2 else 0, y)
    }

    override fun image(name: String, x: Float, y: Float, w: Float, h: Float) {
        val image = images[name] ?: return
        // Only "cover" is smoothed; every other image is scaled nearest-neighbour so pixel art
        // stays sharp.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, if (name == "cover") RenderingHints.VALUE_INTERPOLATION_BILINEAR else RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
        if (name == "cover") {
            // The source is cropped to the destination's aspect ratio, centred horizontally but
            // placed 70% down: a 300x600 image drawn into a square keeps 300x300 starting at
            // sourceY (600-300)*.7 = 210.
            val sourceHeight = kotlin.math.min(image.height.toFloat(), image.width * h / w)
            val sourceWidth = kotlin.math.min(image.width.toFloat(), image.height * w / h)
            val sourceX = (image.width - sourceWidth) / 2f
            val sourceY = (image.height - sourceHeight) * .7f
            g.drawImage(image, x.toInt(), y.toInt(), (x + w).toInt(), (y + h).toInt(), sourceX.toInt(), sourceY.toInt(), (sourceX + sourceWidth).toInt(), (sourceY + sourceHeight).toInt(), null)
        } else {
            g.drawImage(image, x.toInt(), y.toInt(), w.toInt(), h.toInt(), null)
        }
    }

    override fun imageRegion(name: String, x: Float, y: Float, w: Float, h: Float, sx: Float, sy: Float, sw: Float, sh: Float) {
        val image = images[name] ?: return
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
        // The source rectangle sx..sx+sw by sy..sy+sh is stretched onto the destination rectangle.
        g.drawImage(image, x.toInt(), y.toInt(), (x + w).toInt(), (y + h).toInt(), sx.toInt(), sy.toInt(), (sx + sw).toInt(), (sy + sh).toInt(), null)
    }

    override fun imageRotated(name: String, x: Float, y: Float, w: Float, h: Float, degrees: Float) {
        val old = g.transform
        // Rotation is about the centre of the destination rectangle, and image then draws inside
        // that rotated space.
        g.rotate(Math.toRadians(degrees.toDouble()), (x + w / 2f).toDouble(), (y + h / 2f).toDouble())
        image(name, x, y, w, h)
        g.transform = old
    }

    override fun imageMirrored(name: String, x: Float, y: Float, w: Float, h: Float) {
        val old = g.transform
        try {
            // Moving to the right edge and flipping x makes the draw at 0..w land on x..x+w,
            // reversed left to right.
            g.translate((x + w).toDouble(), y.toDouble())
            g.scale(-1.0, 1.0)
            image(name, 0f, 0f, w, h)
        } finally {
            g.transform = old
        }
    }

    override fun imageAlpha(name: String, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        val old = g.composite
        // AlphaComposite rejects alpha outside 0..1, so the value is clamped first.
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
        image(name, x, y, w, h)
        g.composite = old
    }

    override fun imageMapped(name: String, x: Float, y: Float, w: Float, h: Float, black: Int, white: Int) {
        val source = images[name] ?: return
        val key = Triple(name, black, white)
        // On a cache miss, the oldest entry is removed when eight are already held, so at most
        // eight mapped copies exist.
        val mapped = mappedImages.getOrPut(key) {
            if (mappedImages.size >= 8) mappedImages.remove(mappedImages.keys.first())
            BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB).also { output ->
                for (iy in 0 until source.height) for (ix in 0 until source.width) {
                    val pixel = source.getRGB(ix, iy)
                    var result = 0
                    // Every channel, alpha included at shift 24, is interpolated between the black
                    // and white colours' channels by the source channel: low 32, high 224 and
                    // source 128 give 32+192*128/255, which rounds to 128.
                    for (shift in listOf(0, 8, 16, 24)) {
                        val low = (black ushr shift) and 255
                        val high = (white ushr shift) and 255
                        val channel = (low + (high - low) * ((pixel ushr shift) and 255) / 255f)
                            .roundToInt()
                            .coerceIn(0, 255)
                        result = result or (channel shl shift)
                    }
                    output.setRGB(ix, iy, result)
                }
            }
        }
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
        // The scale transform stretches the cached copy to exactly w by h at x, y.
        g.drawImage(mapped, AffineTransform(w.toDouble() / mapped.width, 0.0, 0.0, h.toDouble() / mapped.height, x.toDouble(), y.toDouble()), null)
    }

    override fun imageMappedAffine(name: String, x: Float, y: Float, ux: Float, uy: Float, vx: Float, vy: Float, black: Int, white: Int, alpha: Float) {
        val oldTransform = g.transform
        val oldComposite = g.composite
        try {
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
            g.transform(AffineTransform(ux.toDouble(), uy.toDouble(), vx.toDouble(), vy.toDouble(), x.toDouble(), y.toDouble()))
            // Drawing into a 1 by 1 square lets the basis vectors (ux, uy) and (vx, vy) become the
            // image's edges from origin x, y.
            imageMapped(name, 0f, 0f, 1f, 1f, black, white)
        } finally {
            g.transform = oldTransform
            g.composite = oldComposite
        }
    }

    override fun imageAffine(name: String, x: Float, y: Float, ux: Float, uy: Float, vx: Float, vy: Float, alpha: Float) {
        val source = images[name] ?: return
        val oldTransform = g.transform
        val oldComposite = g.composite
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha.coerceIn(0f, 1f))
            // The source is scaled to a 0..1 square, so the basis vectors place it directly.
            g.transform(AffineTransform(ux.toDouble(), uy.toDouble(), vx.toDouble(), vy.toDouble(), x.toDouble(), y.toDouble()))
            g.drawImage(source, AffineTransform.getScaleInstance(1.0 / source.width, 1.0 / source.height), null)
        } finally {
            g.transform = oldTransform
            g.composite = oldComposite
        }
    }

    override fun imageTintedRotated(name: String, x: Float, y: Float, w: Float, h: Float, degrees: Float, red: Float, green: Float, blue: Float, alpha: Float) {
        val source = images[name] ?: return
        // A new tinted copy is built on every call; unlike imageMapped, nothing is cached.
        val tinted = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
        for (iy in 0 until source.height) for (ix in 0 until source.width) {
            val c = source.getRGB(ix, iy)
            // Each channel is multiplied by its factor clamped to 0..1, so red 200 with factor .5
            // becomes 100.
            fun ch(v: Int, m: Float) = (v * m.coerceIn(0f, 1f)).roundToInt()
            tinted.setRGB(ix, iy, (ch(c ushr 24, alpha) shl 24) or
                    (ch((c ushr 16) and 255, red) shl 16) or
                    (ch((c ushr 8) and 255, green) shl 8) or
                    ch(c and 255, blue))
        }
        val old = g.transform
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR)
            g.rotate(Math.toRadians(degrees.toDouble()), (x + w / 2f).toDouble(), (y + h / 2f).toDouble())
            g.drawImage(tinted, x.toInt(), y.toInt(), w.toInt(), h.toInt(), null)
        } finally {
            g.transform = old
        }
    }

    override fun push(x: Float, y: Float, scale: Float) {
        // Translation comes before scale, so a local point p lands at x + scale*p.
        clips += g.clip
        transforms += g.transform
        g.translate(x.toDouble(), y.toDouble())
        g.scale(scale.toDouble(), scale.toDouble())
    }

    override fun pop() {
        // The most recent saved pair is restored; pop with no matching push fails on the empty
        // list.
        g.transform = transforms.removeAt(transforms.lastIndex)
        g.clip = clips.removeAt(clips.lastIndex)
    }

    /**
     * The rectangle is intersected with the current clip in the current transformed space, and
     * only pop widens it again.
     */
    override fun clipRect(x: Float, y: Float, w: Float, h: Float) { g.clip(Rectangle2D.Float(x, y, w, h)) }
}
