/*
 * Sizes and draws a centred menu panel: layout derives a scale and row metrics from the screen
 * shape, then frame, row and footer draw at offsets read from that Layout. All text is uppercased
 * with en and em dashes and the middle dot replaced, and font sizes shrink until the estimated
 * width fits.
 */
package com.dalmefen.retrogames

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * The shared menu panel used by the mining, hopping, juggling and landing games.
 */
object RecoveredRaidersMenu {

    const val WHITE = -1
    const val BLACK = -16777216
    const val YELLOW = -256

    fun applies(id: GameId) = id == GameId.MINING || id == GameId.HOPPING || id == GameId.JUGGLING || id == GameId.LANDING

    /** A 700-unit wide white-bordered black panel with a header, fixed rows and an optional footer. */
    data class Layout(val x: Float, val y: Float, val width: Float, val height: Float, val scale: Float,
                      val header: Float, val row: Float, val footer: Float, val capacity: Int) {
        fun rowY(index: Int) = y + header + index * row
        val footerY: Float get() = y + header + capacity * row
    }

    /**
     * Scale comes from the first matching case of round, compact, portrait (height at least 1.35
     * times width) or a 1280x960 fit; a 1280x960 landscape screen with a footer gets scale 1, rows
     * 70, header 100, footer 70, total 466, placed at (290, 247).
     */
    fun layout(width: Float, height: Float, round: Boolean, compact: Boolean, footer: Boolean): Layout {
        val small = min(width, height)
        val portrait = height >= width * 1.35f
        val scale = when {
            round -> 0.78f * small / 700f
            compact -> 0.9f * small / 700f
            portrait -> 0.9f * width / 700f
            else -> min(width / 1280f, height / 960f)
        }
        // Round screens show three rows, all others four.
        val capacity = if (round) 3 else 4
        val row = maxOf(70f * scale,
            when {
                round -> 40f * small / 360f
                compact -> 48f * small / 360f
                portrait -> 48f * width / 400f
                else -> 0f
            })
        val head = maxOf(100f * scale,
            when {
                round -> 48f * small / 360f
                compact -> 56f * small / 360f
                portrait -> 60f * width / 400f
                else -> 0f
            })
        val tail = if (footer) maxOf(70f * scale,
            when {
                round -> 40f * small / 360f
                compact -> 48f * small / 360f
                portrait -> 48f * width / 400f
                else -> 0f
            }) else 0f
        val total = head + capacity * row + tail + 16f * scale
        return Layout((width - 700f * scale) / 2f, (height - total) / 2f, 700f * scale, total, scale, head, row, tail, capacity)
    }

    private fun label(text: String): String =
        text.uppercase(Locale.ROOT).replace('\u00B7', '/').replace('\u2013', '-').replace('\u2014', '-')

    // Average glyph advance, in em, used to fit text into the available width.
    private const val AVERAGE_ADVANCE = 0.8f

    fun text(p: Painter, value: String, cx: Float, cy: Float, em: Float, color: Int = WHITE) {
        val s = label(value)
        OriginalRaidersFont.draw(p, s, cx - OriginalRaidersFont.measure(s, em) / 2f, cy + em * 0.25f, em, color = color)
    }

    fun frame(p: Painter, g: Layout, title: String) {
        val border = 5f * g.scale
        p.rect(g.x, g.y, g.width, g.height, WHITE)
        p.rect(g.x + border, g.y + border, g.width - 2 * border, g.height - 2 * border, BLACK)
        // Title size is capped at 80 units or the padded width over the estimated text width; at
        // scale 1 a 20-character title gets 660 / 16 = 41.25.
        val em = min(80f * g.scale, (g.width - 40f * g.scale) / (max(1, label(title).length) * AVERAGE_ADVANCE))
        text(p, title, g.x + g.width / 2f, g.y + g.header / 2f, em)
    }

    fun row(p: Painter, g: Layout, value: String, index: Int, focused: Boolean) {
        val y = g.rowY(index)
        val s = g.scale
        val textX = g.x + 160f * s
        val textWidth = g.width - 190f * s
        val words = label(value).split(' ')
        val lines = mutableListOf("")
        // At scale 1 the text area is 510 wide, so maxChars is 510 / 40 = 12.
        val maxChars = max(1, (textWidth / (50f * s * AVERAGE_ADVANCE)).toInt())
        // Wrap the words onto at most two lines.
        words.forEach { word ->
            if (lines.last().isNotEmpty() && lines.last().length + 1 + word.length > maxChars && lines.size < 2) lines += ""
            lines[lines.lastIndex] = if (lines.last().isEmpty()) word else "${lines.last()} $word"
        }
        val longest = lines.maxOf { it.length }
        // The height limit reduces to row / lines, so two lines get at most half a row each.
        val em = min(50f * s, min(textWidth / (max(1, longest) * AVERAGE_ADVANCE), g.row * 0.8f / (lines.size * AVERAGE_ADVANCE)))
        val textStep = em * 0.8f
        // Lines are centred on the row's middle, 0.8 em apart, with the same 0.25 em baseline
        // shift that text uses.
        lines.forEachIndexed { i, line -> OriginalRaidersFont.draw(p, line, textX, y + g.row / 2f + (i - (lines.size - 1) / 2f) * textStep + em * 0.25f, em) }
        // The 80-unit cursor is centred on the row in the margin left of the text.
        if (focused) p.image("raiders-result-cursor", g.x + 60f * s, y + g.row / 2f - 40f * s, 80f * s, 80f * s)
    }

    fun footer(p: Painter, g: Layout, value: String, x: Float, width: Float, focused: Boolean) {
        val em = min(38f * g.scale, (width - 16f * g.scale) / (max(1, value.length) * AVERAGE_ADVANCE))
        text(p, value, x + width / 2f, g.footerY + g.footer / 2f, em, if (focused) YELLOW else WHITE)
    }
}
