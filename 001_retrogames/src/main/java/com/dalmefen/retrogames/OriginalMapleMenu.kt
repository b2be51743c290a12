/*
 * Lays out and paints a menu panel for the omok and cards games. layout picks between a wide
 * landscape panel, a fixed 734 by 429 design scaled uniformly to fit, and a compact centred panel
 * sized from the screen, the round and wear flags and whether a grid or footer is shown. The
 * caller computes a Layout first and passes the same value to frame, which paints the background,
 * title and decorations. rowRect then places each entry inside the layout's row area, and button
 * paints a nine-slice button with a shadowed label in that space.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil

object OriginalMapleMenu {
    const val INK = 0xFF204D66.toInt()

    fun applies(id: GameId) = id == GameId.OMOK || id == GameId.CARDS

    /**
     * Holds the panel rectangle, its scale, the row area's origin, width and per-row height, the
     * column count and capacity, and the footer strip; wide tells frame which painting path to
     * take.
     */
    data class Layout(
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val scale: Float,
        val rowX: Float,
        val rowY: Float,
        val rowW: Float,
        val rowH: Float,
        val columns: Int,
        val capacity: Int,
        val footerY: Float,
        val footerH: Float,
        val wide: Boolean,
    )

    fun layout(width: Float, height: Float, round: Boolean, wear: Boolean, grid: Boolean, footer: Boolean): Layout {
        val columns = if (grid) 2 else 1
        /**
         * A grid holds 6 entries (3 rows of 2), a round screen 3 and any other list 4.
         */
        val capacity = if (grid) 6 else if (round) 3 else 4
        /**
         * The wide path needs a non-wear screen at least 1.25 times as wide as it is tall; for
         * example 800x600 qualifies because 800 >= 750.
         */
        if (!wear && width >= height * 1.25f) {
            // For 800x600 the scale is min(752/734, 552/429), about 1.0245, so the panel is about
            // 752x439.5 with x = 24 and y about 80.2.
            val scale = minOf(width * .94f / 734f, height * .92f / 429f)
            val x = (width - 734f * scale) / 2f
            val y = (height - 429f * scale) / 2f
            return Layout(
                x, y, 734f * scale, 429f * scale, scale,
                x + 405f * scale, y + 159f * scale, 316f * scale,
                if (grid) 31f * scale else 26f * scale, columns, capacity,
                y + 371f * scale, 26f * scale, true,
            )
        }
        /**
         * The compact width comes from the shorter side on round (78%) and wear (90%) screens;
         * other screens use 92% of the width, capped at 560.
         */
        val base = minOf(width, height)
        val w = when {
            round -> base * .78f
            wear -> base * .90f
            else -> minOf(width * .92f, 560f)
        }
        val scale = w / 340f
        /**
         * The row height never drops below 36 units of the 340-wide design; on a 400-wide phone w
         * = 368, the scale is about 1.082 and rowH = max(44, 38.96) = 44.
         */
        val rowH = maxOf(
            if (wear) 40f * base / 360f else 44f * minOf(width / 400f, 1.5f),
            36f * scale,
        )
        val title = if (round) 48f * base / 360f else 48f * scale
        /**
         * The preview band appears only for a grid on a non-round screen; frame draws its
         * decorations into this band.
         */
        val preview = if (grid && !round) 62f * scale else 0f
        val footerH = if (footer) maxOf(
            if (wear) 38f * base / 360f else 42f * minOf(width / 400f, 1.5f),
            34f * scale,
        ) else 0f
        val rows = ceil(capacity.toFloat() / columns)
        /**
         * For a 400x800 phone list with a footer: title 51.9, rows 4 x 44 = 176, footer max(42,
         * 36.8) = 42, padding 13, so h is about 283.
         */
        val h = title + preview + rows * rowH + footerH + 12f * scale
        val x = (width - w) / 2f
        val y = (height - h) / 2f
        /**
         * The rows are inset 12 scaled units on each side and start below the title and preview;
         * the footer sits 8 units above the panel's bottom edge.
         */
        return Layout(
            x, y, w, h, scale, x + 12f * scale, y + title + preview,
            w - 24f * scale, rowH, columns, capacity, y + h - footerH - 8f * scale,
            footerH, false,
        )
    }

    /**
     * Every id other than OMOK maps to the cards assets.
     */
    private fun prefix(id: GameId) = if (id == GameId.OMOK) "omok" else "cards"

    // Draws the background as a nine-slice frame around a white fill.
    private fun window(p: Painter, name: String, g: Layout) {
        val border = 8f * g.scale
        // The corner slices are 8 source pixels and the edges stretch 324 or 413 pixels; the
        // centre slice is skipped, so the white fill drawn first stays visible.
        val source = floatArrayOf(394f, 402f, 726f)
        val top = floatArrayOf(0f, 8f, 421f)
        p.rect(g.x, g.y, g.w, g.h, -1)
        for (row in 0..2) for (column in 0..2) {
            if (row == 1 && column == 1) continue
            p.imageRegion(
                name,
                if (column == 0) g.x else if (column == 1) g.x + border else g.x + g.w - border,
                if (row == 0) g.y else if (row == 1) g.y + border else g.y + g.h - border,
                if (column == 1) g.w - border * 2f else border,
                if (row == 1) g.h - border * 2f else border,
                source[column], top[row],
                if (column == 1) 324f else 8f,
                if (row == 1) 413f else 8f,
            )
        }
    }

    fun frame(p: Painter, id: GameId, g: Layout, title: String, grid: Boolean) {
        val name = prefix(id) + "-backgrnd"
        val s = g.scale
        // The wide path stretches the whole background image over the panel, then paints white and
        // tinted patches for the rows and the title.
        if (g.wide) {
            p.image(name, g.x, g.y, g.w, g.h)
            p.rect(g.x + 404f * s, g.y + 155f * s, 322f * s, 117f * s, -1)
            p.rect(g.x + 506f * s, g.y + 18f * s, 215f * s, 21f * s, 0xFFE9F5FA.toInt())
            // The font shrinks so the title fits 208 scaled units, assuming glyphs 0.56 of the
            // size wide; at s = 1 a 10-character title gets min(14, 37.1) = 14. Clamping the
            // length to 1 keeps an empty title from dividing by zero.
            val fit = 208f * s / (title.length.coerceAtLeast(1) * .56f)
            p.text(title, g.x + 613.5f * s, g.y + 32f * s, minOf(14f * s, fit), INK, true)
            if (id == GameId.OMOK) {
                OmokPresentation.piece(p, 1, g.x + 182f * s, g.y + 159f * s, 2f * s, 0)
                OmokPresentation.piece(p, 2, g.x + 207f * s, g.y + 209f * s, 2f * s, 0)
            } else {
                for (index in 0..3) p.image(
                    "cards-card-${index + 1}", g.x + (74 + index * 60) * s,
                    g.y + (if (index % 2 == 0) 150 else 170) * s, 49f * s, 62f * s,
                )
            }
            p.text(
                if (id == GameId.OMOK) "OMOK" else "MATCH CARDS",
                g.x + 564f * s, g.y + 308f * s, 17f * s, -1, true,
            )
            return
        }
        window(p, name, g)
        p.rect(g.x + 7f * s, g.y + 10f * s, g.w - 14f * s, 29f * s, 0xFFE9F5FA.toInt())
        // Copies a 91x30 region of the background image into the header's left side.
        p.imageRegion(name, g.x + 12f * s, g.y + 13f * s, 76f * s, 25f * s, 406f, 18f, 91f, 30f)
        val fit = (g.w - 110f * s) / (title.length.coerceAtLeast(1) * .56f)
        p.text(title, g.x + g.w * .64f, g.y + 29f * s, minOf(14f * s, fit), INK, true)
        // The check holds only when the preview band exists: with it rowY is 110 units down, while
        // a round screen's title alone stays under 70 units.
        if (grid && g.rowY > g.y + 70f * s) {
            if (id == GameId.OMOK) {
                OmokPresentation.piece(p, 1, g.x + g.w * .38f, g.y + 74f * s, 1.6f * s, 0)
                OmokPresentation.piece(p, 2, g.x + g.w * .62f, g.y + 74f * s, 1.6f * s, 0)
            } else for (index in 0..2) p.image(
                "cards-card-back$index", g.x + g.w / 2f + (index - 1) * 39f * s - 17f * s,
                g.y + 47f * s, 34f * s, 43f * s,
            )
        }
    }

    /**
     * Returns x, y, width and height, filling entries left to right, then downward. With 2
     * columns, rowW 316 and scale 1 each cell is 155 wide, and index 3 lands at rowX + 161, one
     * row down.
     */
    fun rowRect(g: Layout, index: Int): FloatArray {
        val gap = 6f * g.scale
        val w = (g.rowW - gap * (g.columns - 1)) / g.columns
        return floatArrayOf(
            g.rowX + (index % g.columns) * (w + gap),
            g.rowY + (index / g.columns) * g.rowH,
            w,
            g.rowH - 4f * g.scale,
        )
    }

    fun button(p: Painter, id: GameId, label: String, x: Float, y: Float, w: Float, h: Float, focused: Boolean) {
        val suffix = if (id == GameId.OMOK) {
            "-btExit-" + if (focused) "mouseOver" else "normal"
        } else "-btDraw-" + if (focused) "mouseOver" else "normal"
        val name = prefix(id) + suffix
        // The source slices are 3-pixel side columns around a 1-pixel stretched centre and 4-pixel
        // top and bottom bands around a 10-pixel middle; the drawn border is capped by both the
        // height and the width.
        val border = minOf(h * .22f, 4f * w / 43f)
        val source = floatArrayOf(0f, 3f, 40f)
        val top = floatArrayOf(0f, 4f, 14f)
        val rows = floatArrayOf(4f, 10f, 4f)
        val columns = floatArrayOf(3f, 1f, 3f)
        for (row in 0..2) for (column in 0..2) p.imageRegion(
            name,
            if (column == 0) x else if (column == 1) x + border else x + w - border,
            if (row == 0) y else if (row == 1) y + border else y + h - border,
            if (column == 1) w - border * 2f else border,
            if (row == 1) h - border * 2f else border,
            source[column], top[row], columns[column], rows[row],
        )
        // The label is drawn twice, first in dark brown offset by 1 unit as a shadow, then in
        // white.
        val size = minOf(h * .43f, (w - 12f) / (label.length.coerceAtLeast(1) * .56f))
        p.text(label, x + w / 2f + 1f, y + h * .66f + 1f, size, 0xFF713810.toInt(), true)
        p.text(label, x + w / 2f, y + h * .66f, size, -1, true)
    }
}
