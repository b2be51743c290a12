/*
 * Finds where a needle hazard sits on screen from its height and the camera offset. It then draws
 * one row of 12-pixel needle tiles along its top edge and fills everything below with fill tiles.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil

object OriginalJumpWorldRender {
    data class Hazard(val stripTop: Float, val fillTop: Float)

    fun hazard(ink: Float, camera: Float, height: Float, tile: Float = 12f): Hazard {
        val line = height * .5f - ink + camera
        return Hazard(line - tile * .5f, line + tile * .5f)
    }

    fun drawHazard(p: Painter, ink: Float, camera: Float, width: Float, height: Float) {
        val h = hazard(ink, camera, height)
        if (h.stripTop < height && h.fillTop > 0f) repeat(ceil(width / 12f).toInt()) { i -> p.image("classic-needle", i * 12f, h.stripTop, 12f, 12f) }
        if (h.fillTop < height) {
            p.push(0f, h.fillTop, 1f)
            p.clipRect(0f, 0f, width, height - h.fillTop)
            repeat(ceil((height - h.fillTop) / 12f).toInt()) { y -> repeat(ceil(width / 12f).toInt()) { x -> p.image("classic-needle-fill", x * 12f, y * 12f, 12f, 12f) } }
            p.pop()
        }
    }
}
