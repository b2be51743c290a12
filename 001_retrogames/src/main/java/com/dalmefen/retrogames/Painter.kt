/*
 * Defines the drawing surface the games render through. Implementations must supply rect, circle,
 * line, text, image, push and pop. Every richer image call falls back by default to a plainer one
 * and finally to image, so mirroring, alpha, source regions, rotation, tint and color mapping are
 * dropped unless an implementation overrides them. The two framebuffer hooks default to false
 * without calling their draw lambda. imageRepeatedTinted is built only from push, clipRect,
 * imageTintedRotated and pop.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

interface Painter {
    fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float = 0f)
    fun circle(x: Float, y: Float, r: Float, color: Int)
    fun line(x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float = 1f)
    fun text(text: String, x: Float, y: Float, size: Float, color: Int = Palette.white, centered: Boolean = false)
    fun image(name: String, x: Float, y: Float, w: Float, h: Float)
    fun imageMirrored(name: String, x: Float, y: Float, w: Float, h: Float) {
        image(name, x, y, w, h)
    }
    fun imageAlpha(name: String, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        image(name, x, y, w, h)
    }
    fun imageRegion(
        name: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        sx: Float,
        sy: Float,
        sw: Float,
        sh: Float
    ) {
        image(name, x, y, w, h)
    }

    fun imageRotated(name: String, x: Float, y: Float, w: Float, h: Float, degrees: Float) {
        image(name, x, y, w, h)
    }

    fun imageAffine(
        name: String,
        x: Float,
        y: Float,
        ux: Float, uy: Float,
        vx: Float, vy: Float,
        alpha: Float = 1f
    ) {
        // The fallback loses the shear and rotation of the affine basis and keeps only the lengths
        // of the two axis vectors as width and height; u = (3, 4) gives a width of 5.
        imageAlpha(name, x, y, sqrt(ux * ux + uy * uy), sqrt(vx * vx + vy * vy), alpha)
    }


    fun imageMapped(
        name: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        black: Int,
        white: Int
    ) {
        image(name, x, y, w, h)
    }

    fun imageMappedAffine(
        name: String,
        x: Float,
        y: Float,
        ux: Float, uy: Float,
        vx: Float, vy: Float,
        black: Int,
        white: Int,
        alpha: Float = 1f
    ) {
        imageAffine(name, x, y, ux, uy, vx, vy, alpha)
    }

    fun imageTintedRotated(
        name: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        degrees: Float,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        imageRotated(name, x, y, w, h, degrees)
    }
    fun push(x: Float, y: Float, scale: Float = 1f)
    fun pop()
    /**
     * The default returns false and never invokes draw.
     */
    fun flappyFramebuffer(
        width: Float,
        height: Float,
        profile: FlappyFramebufferPainter.Profile,
        draw: (Painter, Float, Float) -> Unit
    ): Boolean = false

    fun raidersCrt(
        width: Float,
        height: Float,
        frame: RaidersCrtFrame,
        draw: (Painter) -> Unit
    ): Boolean = false

    /**
     * The default does nothing, so unless it is overridden, tiles drawn by imageRepeatedTinted can
     * spill past the requested area.
     */
    fun clipRect(x: Float, y: Float, w: Float, h: Float) = Unit

    fun imageRepeatedTinted(
        name: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        // This rejects an empty area or an empty or reversed UV range, which also keeps the
        // tile-size divisions below from dividing by zero.
        if (w <= 0f || h <= 0f || u1 <= u0 || v1 <= v0) return
        // One UV unit spans one tile: w = 100 with u from 0.5 to 2.5 gives tiles 50 wide.
        val tileWidth = w / (u1 - u0)
        val tileHeight = h / (v1 - v0)
        // pop sits in the finally block, so this push stays balanced even if a draw call throws.
        push(0f, 0f)
        try {
            clipRect(x, y, w, h)
            // floor and ceil include partly covered tiles. With u from 0.5 to 2.5, columns 0, 1
            // and 2 are drawn, and column 0 starts at x - 25, so half of it falls outside the
            // clip.
            for (row in floor(v0).toInt() until ceil(v1).toInt()) {
                for (column in floor(u0).toInt() until ceil(u1).toInt()) {
                    imageTintedRotated(
                        name,
                        x + (column - u0) * tileWidth,
                        y + (row - v0) * tileHeight,
                        tileWidth,
                        tileHeight,
                        0f,
                        red,
                        green,
                        blue,
                        alpha
                    )
                }
            }
        } finally {
            pop()
        }
    }

}
