/*
 * Software rasterizer that keeps a width×height grid of RGB565 codes. It applies a stack of
 * translate/scale/clip states and draws solid rectangles and named textures (whole, cropped, faded
 * or rotated) by nearest-texel sampling, then blends each pixel back into 5/6/5-bit channels. A
 * frame runs begin() first, then drawing calls with balanced push/pop pairs, then pixels(), which
 * expands every code to opaque ARGB through a 65536-entry lookup table into one reused array. The
 * Profile picks the channel scale used by encoding and blending, and whether presentation
 * re-quantizes each expanded color. Textures come from the supplied lookup function, and a name it
 * maps to null draws nothing.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * A CPU model of the original Flappy view.
 *
 * Drawing commands are rendered into a framebuffer of RGB565 codes whose rows
 * grow downward from the top-left corner; [pixels] expands them to ARGB.
 */
class FlappyFramebufferPainter(
    val width: Int,
    val height: Int,
    private val texture: (String) -> Texture?,
    val profile: Profile = Profile.RGB565,
) : Painter {
    /**
     * Selects how colors are quantized when blending into the framebuffer and
     * when presenting it.
     */
    enum class Profile(
        val referenceBlend: Boolean,
        val referencePresentation: Boolean,
    ) {
        /**
         * Channels are scaled by 31 or 63 when encoding and blending, and codes are expanded
         * straight to eight bits.
         */
        RGB565(false, false),
        /**
         * Encoding and blending scale by 31.5 or 63.5 and round half to even, so results near the
         * top of a channel clamp to 31 or 63.
         */
        REFERENCE_SWIFTSHADER(true, false),
        /**
         * Also passes each displayed color through a second encode/expand round trip; see the
         * expansion table.
         */
        REFERENCE_SWIFTSHADER_DISPLAY(true, true),
    }

    /**
     * Translation and scale are in device pixels; left/top are inclusive and right/bottom
     * exclusive clip bounds in device pixels, so the initial state covers the whole buffer.
     */
    private data class State(
        val x: Float,
        val y: Float,
        val scale: Float,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    class Texture(
        val width: Int,
        val height: Int,
        val argb: IntArray,
    ) {
        /**
         * One lazily built code array per profile flag, so each is converted at most once per
         * texture.
         */
        private var standard: ShortArray? = null
        private var reference: ShortArray? = null
        /**
         * Computed once from argb when the texture is built; it lets draw copy whole rows instead
         * of testing each texel's alpha.
         */
        internal val allOpaque = argb.all { it ushr 24 == 255 }

        init {
            require(width > 0 && height > 0 && argb.size == width * height)
        }

        /**
         * Encodes every texel as if fully opaque, ignoring its alpha; callers read an entry only
         * when that texel's alpha is 255 and the draw alpha is exactly 1.
         */
        internal fun opaqueCodes(referenceProfile: Boolean): ShortArray {
            val cached = if (referenceProfile) reference else standard
            if (cached != null) return cached
            val converted =
                ShortArray(argb.size) { index ->
                    encode(argb[index], referenceProfile).toShort()
                }
            if (referenceProfile) reference = converted else standard = converted
            return converted
        }
    }

    private var state = State(0f, 0f, 1f, 0, 0, width, height)
    private val stack = ArrayList<State>(4)
    /**
     * Zero-filled codes expand to opaque black, which is what begin() clears to.
     */
    private val codes = ShortArray(width * height)
    /**
     * Scratch tables for rect: each maps one stored channel value to its blended, already shifted
     * result.
     */
    private val uniformRed = IntArray(32)
    private val uniformGreen = IntArray(64)
    private val uniformBlue = IntArray(32)
    /**
     * Reused by every pixels() call, so a returned array is overwritten by the next call.
     */
    private val output = IntArray(width * height)
    /**
     * Example: red code 16 expands to (16*255+15)/31 = 132, and green code 32 to (32*255+31)/63 =
     * 130.
     */
    private val expansion =
        IntArray(1 shl 16) { code ->
            val red = expand(code ushr 11, 31)
            val green = expand(code ushr 5 and 63, 63)
            val blue = expand(code and 31, 31)
            // The round trip can change the shown color: red code 30 expands to 247, and
            // 247/255*31.5 ≈ 30.51 re-encodes to 31, so it displays as 255.
            if (profile.referencePresentation) {
                val stored = encode(0xff000000.toInt() or (red shl 16) or (green shl 8) or blue, true)
                0xff000000.toInt() or
                    (expand(stored ushr 11, 31) shl 16) or
                    (expand(stored ushr 5 and 63, 63) shl 8) or
                    expand(stored and 31, 31)
            } else {
                0xff000000.toInt() or (red shl 16) or (green shl 8) or blue
            }
        }

    init {
        // Together the bounds keep width*height at most 4,194,304, so the py*width+px index
        // arithmetic stays within Int.
        require(width in 1..2048 && height in 1..2048)
    }

    /**
     * Drawing blends onto whatever codes hold, so this must run before each frame; it also drops
     * any pushes left unbalanced.
     */
    fun begin() {
        state = State(0f, 0f, 1f, 0, 0, width, height)
        stack.clear()
        codes.fill(0)
    }

    fun pixels(): IntArray {
        for (index in codes.indices) output[index] = expansion[codes[index].toInt() and 0xffff]
        return output
    }

    /**
     * The offset is multiplied by the parent scale, so nesting composes: with x=10 and scale 2,
     * push(5, 0, 3) gives x=20 and scale 6. The clip is inherited unchanged.
     */
    override fun push(x: Float, y: Float, scale: Float) {
        stack.add(state)
        state =
            state.copy(
                x = state.x + x * state.scale,
                y = state.y + y * state.scale,
                scale = state.scale * scale,
            )
    }

    override fun pop() {
        // Throws IllegalStateException when pop has no matching push.
        check(stack.isNotEmpty())
        state = stack.removeAt(stack.lastIndex)
    }

    /**
     * Intersects with the current clip, so a clip can only shrink until pop restores the saved
     * state. ceil(e - 0.5) is the first pixel whose center lies at or past edge e: an edge at 3.5
     * starts at pixel 3 as a left edge but excludes pixel 3 as a right edge.
     */
    override fun clipRect(x: Float, y: Float, w: Float, h: Float) {
        state =
            state.copy(
                left = maxOf(state.left, ceil(state.x + x * state.scale - 0.5f).toInt()),
                top = maxOf(state.top, ceil(state.y + y * state.scale - 0.5f).toInt()),
                right =
                    minOf(
                        state.right,
                        ceil(state.x + (x + w) * state.scale - 0.5f).toInt(),
                    ),
                bottom =
                    minOf(
                        state.bottom,
                        ceil(state.y + (y + h) * state.scale - 0.5f).toInt(),
                    ),
            )
    }

    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) {
        require(radius == 0f) { "Flappy framebuffer supports source rectangular overlays only" }
        val left = maxOf(state.left, ceil(state.x + x * state.scale - 0.5f).toInt())
        val top = maxOf(state.top, ceil(state.y + y * state.scale - 0.5f).toInt())
        val right = minOf(state.right, ceil(state.x + (x + w) * state.scale - 0.5f).toInt())
        val bottom = minOf(state.bottom, ceil(state.y + (y + h) * state.scale - 0.5f).toInt())
        // Empty after clipping, including when w or h is zero or negative.
        if (right <= left || bottom <= top) return
        val sourceAlpha = color ushr 24
        if (sourceAlpha == 0) return
        // A fully opaque color overwrites each clipped row in one fill.
        if (sourceAlpha == 255) {
            val code = encode(color, profile.referenceBlend).toShort()
            for (py in top until bottom) codes.fill(code, py * width + left, py * width + right)
            return
        }
        // The source term is the same for every pixel, so it is scaled once; blue reuses redLevels
        // because both have five bits.
        val mix = sourceAlpha / 255f
        val inverse = 1f - mix
        val redLevels = if (profile.referenceBlend) 31.5f else 31f
        val greenLevels = if (profile.referenceBlend) 63.5f else 63f
        val sourceRed = (color ushr 16 and 255) / 255f * mix * redLevels
        val sourceGreen = (color ushr 8 and 255) / 255f * mix * greenLevels
        val sourceBlue = (color and 255) / 255f * mix * redLevels
        // For a fixed alpha, each stored channel value blends to one of at most
        // 32/64/32 results, so they are tabulated once per rectangle.
        for (value in 0..31) {
            // Example at alpha 128 (mix ≈ 0.502) with a white source: old red 0 gives 15.56, which
            // rounds to 16; old red 31 gives 15.56 + 15.44 = 31.
            uniformRed[value] = (sourceRed + value * inverse).let { Math.rint(it.toDouble()).toFloat().toInt().coerceIn(0, 31) } shl 11
            uniformBlue[value] = (sourceBlue + value * inverse).let { Math.rint(it.toDouble()).toFloat().toInt().coerceIn(0, 31) }
        }
        for (value in 0..63) {
            uniformGreen[value] = (sourceGreen + value * inverse).let { Math.rint(it.toDouble()).toFloat().toInt().coerceIn(0, 63) } shl 5
        }
        for (py in top until bottom) {
            var index = py * width + left
            val stop = py * width + right
            while (index < stop) {
                val old = codes[index].toInt() and 0xffff
                // Each pixel costs three table lookups instead of a float blend per channel.
                codes[index] = (uniformRed[old ushr 11] or uniformGreen[old ushr 5 and 63] or uniformBlue[old and 31]).toShort()
                index += 1
            }
        }
    }

    override fun image(name: String, x: Float, y: Float, w: Float, h: Float) {
        draw(name, x, y, w, h, 0f, 1f)
    }

    override fun imageRegion(
        name: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        sx: Float,
        sy: Float,
        sw: Float,
        sh: Float,
    ) {
        // Scales source-region units to destination units. Example: sx=16, sw=16, w=32 on a
        // 64-wide texture draws the whole texture 128 wide starting at x-32, and the clip keeps
        // only x..x+32, which shows texels 16..31.
        if (w <= 0f || h <= 0f || sw <= 0f || sh <= 0f) return
        val original = texture(name) ?: return
        // An identity push saves the clip, and the finally block restores it even if drawing
        // throws.
        push(0f, 0f, 1f)
        try {
            clipRect(x, y, w, h)
            image(
                name,
                x - sx * w / sw,
                y - sy * h / sh,
                original.width * w / sw,
                original.height * h / sh,
            )
        } finally {
            pop()
        }
    }

    override fun imageAlpha(name: String, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        draw(name, x, y, w, h, 0f, alpha)
    }

    override fun imageRotated(name: String, x: Float, y: Float, w: Float, h: Float, degrees: Float) {
        draw(name, x, y, w, h, degrees, 1f)
    }

    private fun draw(
        name: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        degrees: Float,
        alpha: Float,
    ) {
        if (w <= 0f || h <= 0f || alpha <= 0f) return
        val original = texture(name) ?: return
        // Truncates alpha to a multiple of 1/255, so 0.5 becomes 127/255 and the fast opaque paths
        // apply only when alpha is at least 1.
        val byteAlpha = (alpha.coerceIn(0f, 1f) * 255).toInt() / 255f
        val x0 = state.x + x * state.scale
        val y0 = state.y + y * state.scale
        val dw = w * state.scale
        val dh = h * state.scale
        val quantizedOpaque = original.opaqueCodes(profile.referenceBlend)
        if (degrees == 0f) {
            val left = maxOf(state.left, ceil(x0 - 0.5f).toInt())
            val top = maxOf(state.top, ceil(y0 - 0.5f).toInt())
            val right = minOf(state.right, ceil(x0 + dw - 0.5f).toInt())
            val bottom = minOf(state.bottom, ceil(y0 + dh - 0.5f).toInt())
            if (right <= left || bottom <= top) return
            // The drawn size equals the texture size, so the texel column advances one per pixel
            // and needs computing only once per row. Example: x0=10.3 gives left = ceil(9.8) = 10
            // and sourceLeft = floor(0.2) = 0.
            if (dw == original.width.toFloat() && dh == original.height.toFloat()) {
                val sourceLeft = floor(left + 0.5f - x0).toInt().coerceIn(0, original.width - 1)
                for (py in top until bottom) {
                    val sy = floor(py + 0.5f - y0).toInt().coerceIn(0, original.height - 1)
                    val source = sy * original.width + sourceLeft
                    val target = py * width + left
                    if (original.allOpaque && byteAlpha == 1f) {
                        // With every texel opaque and full alpha, a row is a straight copy of
                        // pre-encoded codes.
                        quantizedOpaque.copyInto(codes, target, source, source + right - left)
                    } else {
                        for (offset in 0 until right - left) {
                            val value = original.argb[source + offset]
                            val sourceAlpha = value ushr 24
                            if (sourceAlpha != 0) {
                                if (sourceAlpha == 255 && byteAlpha == 1f) {
                                    codes[target + offset] = quantizedOpaque[source + offset]
                                } else blend(target + offset, value, byteAlpha)
                            }
                        }
                    }
                }
            } else {
                // Nearest texel under each pixel center: a 16-wide texture drawn 32 wide at x0=0
                // samples texel floor(5.5*0.5) = 2 for pixel 5.
                val sourceStepX = original.width / dw
                val sourceStepY = original.height / dh
                for (py in top until bottom) {
                    val sy = floor((py + 0.5f - y0) * sourceStepY).toInt().coerceIn(0, original.height - 1)
                    var target = py * this.width + left
                    for (px in left until right) {
                        val sx = floor((px + 0.5f - x0) * sourceStepX).toInt().coerceIn(0, original.width - 1)
                        val value = original.argb[sy * original.width + sx]
                        val sourceAlpha = value ushr 24
                        if (sourceAlpha != 0) {
                            if (sourceAlpha == 255 && byteAlpha == 1f) codes[target] = quantizedOpaque[sy * original.width + sx]
                            else blend(target, value, byteAlpha)
                        }
                        target++
                    }
                }
            }
            return
        }

        // Converts degrees to radians (π/180); rotation is about the destination rectangle's
        // center.
        val radians = degrees * 0.017453292519943295
        val c = cos(radians)
        val s = sin(radians)
        val cx = x0 + dw / 2f
        val cy = y0 + dh / 2f
        if (profile.referenceBlend) {
            // Corners are snapped to 1/16 pixel and the quad is rasterized as
            // two triangles that meet on the diagonal.
            fun vertex(localX: Double, localY: Double): DoubleArray {
                val rotatedX = cx + localX * c - localY * s
                val rotatedY = cy + localX * s + localY * c
                return doubleArrayOf(
                    Math.rint(rotatedX * 16.0) / 16.0,
                    Math.rint(rotatedY * 16.0) / 16.0,
                )
            }
            val topLeft = vertex(-dw / 2.0, -dh / 2.0)
            val bottomLeft = vertex(-dw / 2.0, dh / 2.0)
            val topRight = vertex(dw / 2.0, -dh / 2.0)
            val bottomRight = vertex(dw / 2.0, dh / 2.0)
            // Bounding box of the snapped corners, intersected with the clip.
            val left = maxOf(state.left, ceil(minOf(topLeft[0], bottomLeft[0], topRight[0], bottomRight[0]) - 0.5).toInt())
            val top = maxOf(state.top, ceil(minOf(topLeft[1], bottomLeft[1], topRight[1], bottomRight[1]) - 0.5).toInt())
            val right = minOf(state.right, ceil(maxOf(topLeft[0], bottomLeft[0], topRight[0], bottomRight[0]) - 0.5).toInt())
            val bottom = minOf(state.bottom, ceil(maxOf(topLeft[1], bottomLeft[1], topRight[1], bottomRight[1]) - 0.5).toInt())
            val aX = topRight[0] - topLeft[0]
            val aY = topRight[1] - topLeft[1]
            val bX = bottomLeft[0] - topLeft[0]
            val bY = bottomLeft[1] - topLeft[1]
            // Twice the signed area of the triangle topLeft, topRight, bottomLeft; the second
            // denominator does the same for the triangle at bottomRight.
            val denominator1 = aX * bY - bX * aY
            val cX = bottomLeft[0] - bottomRight[0]
            val cY = bottomLeft[1] - bottomRight[1]
            val dX = topRight[0] - bottomRight[0]
            val dY = topRight[1] - bottomRight[1]
            val denominator2 = cX * dY - dX * cY
            for (py in top until bottom) {
                for (px in left until right) {
                    val vx = px + 0.5 - topLeft[0]
                    val vy = py + 0.5 - topLeft[1]
                    // Solves pixelCenter - topLeft = texU*a + texV*b by Cramer's rule, so texU
                    // runs along the top edge and texV down the left edge, each from 0 to 1.
                    var texU = (vx * bY - vy * bX) / denominator1
                    var texV = (vy * aX - vx * aY) / denominator1
                    // Pixels outside the first triangle are tested against the second, measured
                    // from bottomRight. Moving toward bottomLeft or topRight lowers the texture
                    // coordinate, hence 1 - u and 1 - v. Centers on the shared diagonal pass the
                    // first test, so none is drawn twice.
                    if (texU < 0.0 || texV < 0.0 || texU + texV > 1.0) {
                        val ux = px + 0.5 - bottomRight[0]
                        val uy = py + 0.5 - bottomRight[1]
                        val u = (ux * dY - uy * dX) / denominator2
                        val v = (uy * cX - ux * cY) / denominator2
                        if (u < 0.0 || v < 0.0 || u + v > 1.0) continue
                        texU = 1.0 - u
                        texV = 1.0 - v
                    }
                    // texU can reach exactly 1.0 on an edge, so the texel index is clamped.
                    val sx = floor(texU * original.width).toInt().coerceIn(0, original.width - 1)
                    val sy = floor(texV * original.height).toInt().coerceIn(0, original.height - 1)
                    val value = original.argb[sy * original.width + sx]
                    val sourceAlpha = value ushr 24
                    val target = py * this.width + px
                    if (sourceAlpha == 255 && byteAlpha == 1f) codes[target] = quantizedOpaque[sy * original.width + sx]
                    else if (sourceAlpha != 0) blend(target, value, byteAlpha)
                }
            }
            return
        }
        // Half extents of the rotated rectangle's axis-aligned bounding box: at 90° halfX becomes
        // dh/2.
        val halfX = (abs(c) * dw + abs(s) * dh) / 2.0
        val halfY = (abs(s) * dw + abs(c) * dh) / 2.0
        val left = maxOf(state.left, ceil(cx - halfX - 0.5).toInt())
        val top = maxOf(state.top, ceil(cy - halfY - 0.5).toInt())
        val right = minOf(state.right, ceil(cx + halfX - 0.5).toInt())
        val bottom = minOf(state.bottom, ceil(cy + halfY - 0.5).toInt())
        for (py in top until bottom) {
            for (px in left until right) {
                val dx = px + 0.5 - cx
                val dy = py + 0.5 - cy
                // Rotates the pixel center back into the rectangle's frame and normalizes it to
                // 0..1, so the center maps to texel (width/2, height/2). The half-open test keeps
                // floor inside the texture without clamping.
                val uf = (dx * c + dy * s) / dw + 0.5
                val vf = (-dx * s + dy * c) / dh + 0.5
                if (uf < 0.0 || uf >= 1.0 || vf < 0.0 || vf >= 1.0) continue
                val sx = floor(uf * original.width).toInt()
                val sy = floor(vf * original.height).toInt()
                val value = original.argb[sy * original.width + sx]
                val sourceAlpha = value ushr 24
                val target = py * this.width + px
                if (sourceAlpha == 255 && byteAlpha == 1f) codes[target] = quantizedOpaque[sy * original.width + sx]
                else if (sourceAlpha != 0) blend(target, value, byteAlpha)
            }
        }
    }

    /**
     * Blends an eight-bit ARGB source pixel over the stored RGB565 code and
     * quantizes the result back to RGB565.
     */
    private fun blend(target: Int, source: Int, vertexAlpha: Float) {
        // Effective opacity is the texel alpha times the draw alpha.
        val mix = (source ushr 24) / 255f * vertexAlpha
        val inverse = 1f - mix
        val old = codes[target].toInt() and 0xffff
        val redLevels = if (profile.referenceBlend) 31.5f else 31f
        val greenLevels = if (profile.referenceBlend) 63.5f else 63f
        // The stored channel is already in 0..31 code units, so only the source term is scaled;
        // rint rounds halves to even.
        val r = ((old ushr 11) * inverse + (source ushr 16 and 255) / 255f * mix * redLevels).let { Math.rint(it.toDouble()).toFloat().toInt() }.coerceIn(0, 31)
        val g = ((old ushr 5 and 63) * inverse + (source ushr 8 and 255) / 255f * mix * greenLevels).let { Math.rint(it.toDouble()).toFloat().toInt() }.coerceIn(0, 63)
        val b = ((old and 31) * inverse + (source and 255) / 255f * mix * redLevels).let { Math.rint(it.toDouble()).toFloat().toInt() }.coerceIn(0, 31)
        codes[target] = (r shl 11 or (g shl 5) or b).toShort()
    }

    companion object {
        /**
         * Rounds to nearest: code 31 of 31 levels gives (7905+15)/31 = 255.
         */
        private fun expand(code: Int, levels: Int) = (code * 255 + levels / 2) / levels

        /**
         * Ignores the alpha byte. The cap matters for the reference scale: a channel of 255 gives
         * 31.5, rint makes 32, and it is capped to 31.
         */
        private fun encode(value: Int, reference: Boolean): Int {
            val red =
                Math.rint(((value ushr 16 and 255) / 255f * if (reference) 31.5f else 31f).toDouble())
                    .toFloat().toInt().coerceAtMost(31)
            val green =
                Math.rint(((value ushr 8 and 255) / 255f * if (reference) 63.5f else 63f).toDouble())
                    .toFloat().toInt().coerceAtMost(63)
            val blue =
                Math.rint(((value and 255) / 255f * if (reference) 31.5f else 31f).toDouble())
                    .toFloat().toInt().coerceAtMost(31)
            return red shl 11 or (green shl 5) or blue
        }
    }

    /**
     * Like line and text below, this always throws IllegalStateException, so callers of this
     * painter must draw only rectangles and images.
     */
    override fun circle(x: Float, y: Float, r: Float, color: Int) =
        throw IllegalStateException("Not an original Flappy drawing command")

    override fun line(x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float) =
        throw IllegalStateException("Not an original Flappy drawing command")

    override fun text(text: String, x: Float, y: Float, size: Float, color: Int, centered: Boolean) =
        throw IllegalStateException("Flappy uses original bitmap glyphs")
}
