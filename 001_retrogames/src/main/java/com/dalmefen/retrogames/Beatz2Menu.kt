/*
 * Lays out and draws a menu screen through a Painter. layout turns the screen size and mode flags
 * into a Layout, and frame, row and footer read that Layout to paint the background, the title
 * image, a nine-slice panel border, wrapped option labels and footer text. Every size scales with
 * unit, which is one four-hundredth of the shorter screen side. On wide screens that are not wear,
 * the title image sits on the left and the panel on the right; on other screens the image is
 * stacked above the panel.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil
import kotlin.math.min

object Beatz2Menu {
    data class Layout(val x: Float, val y: Float, val w: Float, val h: Float, val unit: Float, val columns: Int, val capacity: Int, val row: Float, val footerY: Float, val footerH: Float, val heroX: Float, val heroY: Float, val heroW: Float, val heroH: Float, val titleY: Float) {
        /**
         * Returns x, y, width and height of cell i, filling columns left to right and then rows;
         * with two columns, i = 3 is column 1, row 1.
         */
        fun rect(i: Int): FloatArray {
            val pad = 16f * unit
            val gap = 8f * unit
            // With w = 400, unit = 1 and two columns, each cell is (400 - 32 - 8) / 2 = 180 wide.
            val cell = (w - 2 * pad - gap * (columns - 1)) / columns
            return floatArrayOf(x + pad + (i % columns) * (cell + gap), y + 8f * unit + (i / columns) * row, cell, row)
        }
    }

    fun layout(width: Float, height: Float, round: Boolean, wear: Boolean, grid: Boolean, home: Boolean, footer: Boolean): Layout {
        val unit = min(width, height) / 400f
        val columns = if (grid) 2 else 1
        val capacity = if (grid) if (round) 4 else 6 else if (round) 3 else 4
        val row = 46f * unit
        // With capacity 3 and two columns, this gives ceil(1.5) = 2 rows, so 2 * 46 + 16 = 108 at
        // unit 1.
        val bodyHeight = ceil(capacity.toFloat() / columns) * row + 16f * unit
        val footerHeight = if (footer) 36f * unit else 0f
        // This branch is taken when the width is at least 1.25 times the height.
        if (!wear && width >= height * 1.25f) {
            // The total width is capped at 92% of the width and at 1.3 times the shorter side; the
            // panel takes the right 47% and the hero image the same width on the left.
            val total = min(width * .92f, min(width, height) * 1.3f)
            val x = (width - total) / 2f
            val panelWidth = total * .47f
            // Keeps the title image at a 435 by 256 aspect ratio.
            val heroHeight = panelWidth * 256f / 435f
            val top = (height - bodyHeight - footerHeight) / 2f + 10f * unit
            return Layout(x + total - panelWidth, top, panelWidth, bodyHeight, unit, columns, capacity, row, top + bodyHeight + 6f * unit, footerHeight, x, (height - heroHeight) / 2f, panelWidth, heroHeight, top - 26f * unit)
        }
        val panelWidth = if (round) min(width, height) * .78f else min(width * .9f, 560f)
        // Outside home the hero width is zero, so frame skips the title image; the gap grows to 48
        // units instead.
        val heroWidth = if (home) if (round) 200f * unit else min(panelWidth, 310f * unit) else 0f
        val heroHeight = heroWidth * 256f / 435f
        val gap = if (home) 14f else 48f
        // Centres the stack of hero image, gap, body and footer vertically.
        val y = (height - bodyHeight - footerHeight - heroHeight - gap * unit) / 2f
        return Layout((width - panelWidth) / 2f, y + heroHeight + gap * unit, panelWidth, bodyHeight, unit, columns, capacity, row, y + heroHeight + gap * unit + bodyHeight + 6f * unit, footerHeight, (width - heroWidth) / 2f, y, heroWidth, heroHeight, y + heroHeight + gap * unit - 22f * unit)
    }

    /**
     * cy is the vertical centre of the text. color is read as ARGB; alpha is ignored and each
     * channel is scaled to 0..1.
     */
    fun text(p: Painter, label: String, x: Float, cy: Float, em: Float, width: Float, color: Int = 0xffffffff.toInt()) =
        OriginalBeatz2Font.draw(p, label, x, cy + em * .42f, em, width, (color ushr 16 and 255) / 255f, (color ushr 8 and 255) / 255f, (color and 255) / 255f)

    fun frame(p: Painter, g: Layout, title: String, home: Boolean, screenWidth: Float, screenHeight: Float) {
        p.rect(0f, 0f, screenWidth, screenHeight, 0xff000000.toInt())
        if (g.heroW > 0f) p.image("beatz2-Title", g.heroX, g.heroY, g.heroW, g.heroH)
        if (!home) text(p, title, g.x + g.w / 2f, g.titleY, 30f * g.unit, g.w)

        // Nine-slice border around the panel; the centre cell is skipped.
        val b = 12f * g.unit
        for (row in 0..2) for (column in 0..2) {
            if (row == 1 && column == 1) continue
            val x = when (column) { 0 -> g.x; 1 -> g.x + b; else -> g.x + g.w - b }
            val y = when (row) { 0 -> g.y; 1 -> g.y + b; else -> g.y + g.h - b }
            val w = if (column == 1) g.w - 2 * b else b
            val h = if (row == 1) g.h - 2 * b else b
            // The source offsets cut a 656 by 264 region into 16-pixel corners and a 624 by 232
            // middle.
            val sx = when (column) { 0 -> 0f; 1 -> 16f; else -> 640f }
            val sy = when (row) { 0 -> 0f; 1 -> 16f; else -> 248f }
            val sw = if (column == 1) 624f else 16f
            val sh = if (row == 1) 232f else 16f
            p.imageRegion("beatz2-IcolizerFrame", x, y, w, h, sx, sy, sw, sh)
        }

        if (!home) {
            // Notation dock below the footer, keeping the image's aspect ratio.
            val dockW = min(screenWidth * .72f, 330f * g.unit)
            val dockH = dockW * 130f / 1080f
            // The dock sits 35 units below the footer but is pulled up so it never comes closer
            // than 16 units to the bottom edge.
            val dockY = min(screenHeight - dockH - 16f * g.unit, g.footerY + g.footerH + 35f * g.unit)
            p.image("beatz2-Base_notation", (screenWidth - dockW) / 2f, dockY, dockW, dockH)
            val tone = 20f * g.unit
            p.image("beatz2-Tone_A", screenWidth / 2f - 54f * g.unit, dockY + dockH * .25f - tone / 2f, tone, tone)
            p.image("beatz2-Tone_B", screenWidth / 2f + 34f * g.unit, dockY + dockH * .75f - tone / 2f, tone, tone)
        } else {
            // Tones sit on the top edge of the frame.
            val tone = 18f * g.unit
            p.image("beatz2-Tone_A", g.x + g.w / 2f - 24f * g.unit, g.y - 10f * g.unit, tone, tone)
            p.image("beatz2-Tone_B", g.x + g.w / 2f + 6f * g.unit, g.y - 10f * g.unit, tone, tone)
        }
    }

    fun row(p: Painter, g: Layout, label: String, index: Int, focus: Boolean) {
        val r = g.rect(index)
        val maxWidth = r[2] - 20f * g.unit
        val lines = mutableListOf("")
        // Greedy word wrap into at most two lines. Once a second line exists, the remaining words
        // are appended to it whatever their width.
        for (word in label.replace('\n', ' ').split(' ')) {
            val candidate = if (lines.last().isEmpty()) word else "${lines.last()} $word"
            if (OriginalBeatz2Font.measure(candidate, 21f * g.unit) > maxWidth && lines.last().isNotEmpty() && lines.size < 2) lines += ""
            lines[lines.lastIndex] = if (lines.last().isEmpty()) word else "${lines.last()} $word"
        }
        // The size shrinks so all lines fit in the row; for two lines at unit 1 this is min(21, 46
        // * .82 / 2) = 18.86.
        val size = min(21f * g.unit, g.row * .82f / lines.size)
        // Lines are centred about the row middle (two lines sit at -0.5 and +0.5 size), and x is
        // shifted 5 units right to leave room for the play mark.
        lines.forEachIndexed { line, value ->
            text(p, value, r[0] + r[2] / 2f + 5f * g.unit, r[1] + g.row / 2f + (line - (lines.size - 1) / 2f) * size, size, maxWidth, if (focus) 0xff08df18.toInt() else 0xffffffff.toInt())
        }
        if (focus) p.image("beatz2-Playmark", r[0] + 2f * g.unit, r[1] + g.row / 2f - 8.5f * g.unit, 13f * g.unit, 17f * g.unit)
    }

    /**
     * Centres the label in the span starting at x and width wide, with 5 units of margin on each
     * side.
     */
    fun footer(p: Painter, g: Layout, label: String, x: Float, width: Float, focus: Boolean) =
        text(p, label, x + width / 2f, g.footerY + g.footerH / 2f, 16f * g.unit, width - 10f * g.unit, if (focus) 0xff08df18.toInt() else 0xffffffff.toInt())
}
