/*
 * Supplies asset names and drawing helpers for a card screen on a 360-unit canvas, all drawing
 * through a Painter the caller passes in. geometry lays the cards out as CardRects, which serve
 * for hit tests and for scaling the effect overlays. flipFrame turns an animation age into the
 * side to show and how wide to draw it. The object holds no mutable state.
 */
package com.dalmefen.retrogames

object OriginalCardsPresentation {
    val textureNames = listOf("cards-backgrnd", "cards-backgrnd2", "cards-basic",
        "cards-effect0", "cards-effect1", "cards-effect2", "cards-win", "cards-lose",
        "cards-draw", "cards-readyOn", "cards-readyOff") +
        (0..14).map { "cards-card-$it" } + (0..2).map { "cards-card-back$it" } +
        (0..15).map { "cards-number-$it" } + listOf("btReady", "btStart", "btDraw", "btAbsten")
            .flatMap { b -> listOf("normal", "mouseOver", "disabled", "pressed").map { "cards-$b-$it" } }
    val soundAssets = mapOf(201 to "cards-Enter.wav", 202 to "cards-Ready.wav",
        203 to "cards-Open.wav", 204 to "cards-Match.wav",
        205 to "cards-NoMatch.wav", 206 to "cards-Timer.wav",
        207 to "cards-Win.wav", 208 to "cards-Loose.wav",
        209 to "cards-Draw.wav")
    const val musicAsset = "omok-FloralLife.flac"

    const val REFERENCE_TIME_SCALE = 1.84f
    const val FLIP_SECONDS = 0.736f
    const val MISS_CLOSE_AT = 1.1040001f
    const val MISS_TOTAL_SECONDS = 1.84f
    const val MATCH_EFFECT_SECONDS = 1.84f

    fun drawCard(p: Painter, face: Boolean, id: Int, size: Int, x: Float, y: Float, w: Float, h: Float) {
        if (face) p.imageMirrored("cards-card-$id", x, y, w, h) else p.image("cards-card-back$size", x, y, w, h)
    }

    data class FlipFrame(val face: Boolean, val width: Float)
    fun flipFrame(age: Float, opening: Boolean): FlipFrame {
        val progress = (age / FLIP_SECONDS).coerceIn(0f, 1f)
        /**
         * The first half narrows the side being left from width 1 to 0, and the second half widens
         * the new side; age 0.552 gives progress 0.75, so the opening face shows at width 0.5.
         */
        return if (progress < .5f) FlipFrame(!opening, 1f - progress * 2f)
        else FlipFrame(opening, (progress - .5f) * 2f)
    }

    fun matchEffect(p: Painter, r: CardRect, size: Int) {
        // Scales by the card's drawn width against its 49-unit base, so the overlay keeps its 6
        // and 5 unit margins at any card size.
        val s = r.width / 49f
        p.image("cards-effect$size", r.x - 6f * s, r.y - 5f * s, 60f * s, 72f * s)
    }

    data class CardRect(val x: Float, val y: Float, val width: Float, val height: Float) {
        fun contains(px: Float, py: Float) = px >= x && py >= y && px < x + width && py < y + height
    }
    fun geometry(columns: Int, rows: Int): List<CardRect> {
        // Each 49 by 62 card sits in a 56 by 68 cell, so the trailing gaps of 7 and 6 are dropped;
        // for 4 columns, rawWidth is 4 * 56 - 7 = 217.
        val rawWidth = columns * 56 - 7
        val rawHeight = rows * 68 - 6
        // The smaller ratio keeps the grid inside 330 by 302 with its aspect intact, then the grid
        // is centred horizontally in 360 and vertically in a band that starts at 40.
        val fit = minOf(330f / rawWidth, 302f / rawHeight)
        val x = (360 - rawWidth * fit) / 2
        val y = 40 + (302 - rawHeight * fit) / 2
        return List(columns * rows) { index ->
            val column = index % columns
            val row = index / columns
            CardRect(x + column * 56 * fit, y + row * 68 * fit, 49 * fit, 62 * fit)
        }
    }

    fun focus(p: Painter, r: CardRect) {
        val s = r.width / 49f
        p.image("cards-effect0", r.x - 6f * s, r.y - 5f * s, 60f * s, 72f * s)
    }

    fun number(p: Painter, n: Int, x: Float, y: Float, scale: Float = 1f) {
        require(n in 0..15)
        // Two-digit numbers are wider and 1, 5 and 7 narrower, and the image is centred on x.
        val width = if (n >= 10) 24 else if (n in intArrayOf(1, 5, 7)) 15 else 16
        p.image("cards-number-$n", x - width * scale / 2f, y, width * scale, 21f * scale)
    }

    fun panel(p: Painter, title: String) {
        p.rect(0f, 0f, 360f, 360f, 0xFFFFFFFF.toInt())
        p.imageRegion("cards-backgrnd", 10f, 34f, 340f, 278f, 394f, 0f, 340f, 278f)
        p.rect(26f, 51f, 308f, 25f, 0xFFE9F5FA.toInt())
        p.text(title, 180f, 68f, 15f, 0xFF294E63.toInt(), true)
        p.rect(18f, 87f, 324f, 140f, 0xFFFFFFFF.toInt())
    }

    fun button(
        p: Painter,
        label: String,
        x: Float,
        y: Float,
        width: Float,
        selected: Boolean,
        enabled: Boolean = true
    ) {
        // Ready and Start use a 96:29 aspect, the others 43:18.
        val height = when (label) { "btReady", "btStart" -> width * 29f / 96f; else -> width * 18f / 43f }
        // Disabled wins over selected, so a selected disabled button shows the disabled image but
        // still gets the highlight lines.
        val state = when { !enabled -> "disabled"; selected -> "mouseOver"; else -> "normal" }
        p.image("cards-$label-$state", x, y, width, height)
        if (selected) {
            p.line(x - 3, y - 3, x + width + 3, y - 3, 0xFFE3A52A.toInt(), 2f)
            p.line(x - 3, y + height + 3, x + width + 3, y + height + 3, 0xFFE3A52A.toInt(), 2f)
        }
    }

    fun textButton(p: Painter, text: String, x: Float, y: Float, width: Float, selected: Boolean) {
        p.rect(x - 2, y - 2, width + 4, 39f, if (selected) 0xFFE3A52A.toInt() else 0xFF7199B0.toInt(), 3f)
        p.rect(x, y, width, 35f, 0xFFD7ECF7.toInt(), 2f)
        p.text(text, x + width / 2, y + 23, 14f, 0xFF204D66.toInt(), true)
    }
}
