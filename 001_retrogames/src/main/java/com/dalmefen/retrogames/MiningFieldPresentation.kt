/*
 * Draws the mining field inside a clip rectangle. Backgrounds come first, then an optional
 * callback, then black fill walls, then edge images. Whatever the callback draws therefore sits
 * above the backgrounds but under every wall. Positions are in a 1280 by 960 space centred at the
 * origin with Y up, and each is scaled by width / 1280 and height / 960. Each push is paired with
 * a pop in a finally block, so the painter stack stays balanced if drawing throws.
 */
package com.dalmefen.retrogames

import kotlin.math.floor

/** Draws the mining field backgrounds, black fill walls and wall edges. */
object MiningFieldPresentation {
    /**
     * bg.type indexes this list, so type 1 selects the name ending in 04.
     */
    private val backgrounds = listOf(1, 4, 3, 2).map { "raiders-mining-bg-bg-mining-bg0$it" }
    private val edges = listOf("raiders-mining-wall-bg-mining-walll","raiders-mining-wall-bg-mining-wallr")
    val textureNames = backgrounds + edges

    private fun displayX(x: Float) = floor((x + 640f) / 5f) * 5f - 640f
    private fun displayY(y: Float) = floor((y + 480f) / 5f) * 5f - 480f

    fun render(p: Painter, width: Float, height: Float, field: RecoveredMiningField) =
        render(p, width, height, field, null)

    fun render(p: Painter, width: Float, height: Float, field: RecoveredMiningField, inside: ((Painter) -> Unit)?) {
        val sx = width / 1280f
        val sy = height / 960f
        p.push(0f, 0f)
        try {
            p.clipRect(0f, 0f, width, height)
            // 480 - y turns an up-positive centre value into a top-down offset, and -640 moves to
            // the image's top edge; bg.y 0 gives a top of -160 * sy.
            for (bg in field.backgrounds) p.imageAffine(backgrounds[bg.type.toInt()], displayX(bg.x) * sx,
                (480f - displayY(bg.y) - 640f) * sy,
                1280f * sx, 0f, 0f, 1280f * sy)
            inside?.invoke(p)
            p.push(0f, 0f, sx)
            try {
                // Vertical values are multiplied by sy / sx, so once the pushed factor sx is
                // applied they land on the same sy scale as the other passes.
                val localToFrame = sy / sx
                for (wall in field.fills) if (wall.visible) p.rect(displayX(wall.x),
                    (480f - displayY(wall.y) - 21f) * localToFrame,
                    1280f, 42f * localToFrame,
                    0xff000000.toInt())
            } finally {
                p.pop()
            }
            // Edges are drawn after the scaled fill pass.
            for (wall in field.edges) if (wall.visible) {
                val type = wall.type.toInt()
                // Edge type 0 is moved 60 units left and any other type 20 units; for wall.x 100
                // and type 0, the image starts at (40 + 640) * sx.
                val x = displayX(wall.x) + if (type == 0) -60f else -20f
                p.imageAffine(edges[type], (x + 640f) * sx,
                    (480f - displayY(wall.y) - 20f) * sy,
                    80f * sx, 0f, 0f, 40f * sy)
            }
        } finally {
            p.pop()
        }
    }
}
