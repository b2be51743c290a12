/*
 * Lays out and paints a centred modal menu used only for JUMP, RACER, BALL and BEATZ, which is
 * what `applies` reports. `layout` turns the screen size into a `Layout`, and `frame`, `row` and
 * `footer` then draw the title, option rows and footer buttons inside it. All text goes through
 * `text`: BEATZ uses `OriginalBeatzFont`, and the other games use the "classic-font" image atlas.
 * `musicBackdrop` paints the BEATZ song screen behind the modal and reuses the modal's `unit` to
 * scale.
 */
package com.dalmefen.retrogames

object ClassicPortMenu {
    fun applies(id: GameId) =
        id == GameId.JUMP || id == GameId.RACER || id == GameId.BALL || id == GameId.BEATZ

    /**
     * Modal geometry in screen pixels; rows are stacked under the header, and the footer band
     * starts where `capacity` rows end.
     */
    data class Layout(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val unit: Float,
        val header: Float,
        val row: Float,
        val footer: Float,
        val capacity: Int,
    ) {
        fun rowY(index: Int) = y + header + index * row
        val footerY: Float get() = y + header + capacity * row
    }

    /**
     * Every size is a multiple of `unit`, the shorter screen side divided by 400, so the modal
     * scales evenly. For 800x400 with no round, no wear and a footer: unit 1, height
     * 46+4*44+38+12=272, width min(736,440)=440, which gives x=180 and y=64.
     */
    fun layout(width: Float, height: Float, round: Boolean, wear: Boolean, footer: Boolean): Layout {
        val scale = minOf(width, height)
        val unit = scale / 400f
        val capacity = if (round) 3 else 4
        val rowHeight = 44f * unit
        val headerHeight = 46f * unit
        val footerHeight = if (footer) 38f * unit else 0f
        val modalHeight = headerHeight + capacity * rowHeight + footerHeight + 12f * unit
        val modalWidth = when {
            round -> scale * 0.78f
            wear -> scale * 0.9f
            else -> minOf(width * 0.92f, scale * 1.1f)
        }
        return Layout(
            x = (width - modalWidth) / 2f,
            y = (height - modalHeight) / 2f,
            width = modalWidth,
            height = modalHeight,
            unit = unit,
            header = headerHeight,
            row = rowHeight,
            footer = footerHeight,
            capacity = capacity,
        )
    }

    fun text(
        p: Painter,
        id: GameId,
        label: String,
        x: Float,
        y: Float,
        height: Float,
        maxWidth: Float,
    ) {
        if (id == GameId.BEATZ) {
            OriginalBeatzFont.draw(
                p, label, x, y + height / 2f, height, maxWidth,
            )
            return
        }
        val shown = OriginalBeatzFont.display(label)
        // Chooses the largest glyph height that still lets the whole string fit in `maxWidth`,
        // since `advance` below maps the height back to the cell width. The text is centred on x,
        // and y is its vertical middle.
        val scale = minOf(height, maxWidth / maxOf(1, shown.length) * 24f / 24.150944f)
        val advance = scale * 24.150944f / 24f
        val left = x - shown.length * advance / 2f
        for (index in shown.indices) {
            // Glyph atlas: 8x8 cells on a 10px grid, 16 per row, starting at the space character
            val code = shown[index].code - 32
            p.imageRegion(
                "classic-font", left + index * advance, y - scale / 2f,
                advance, scale, (code % 16) * 10f, (code / 16) * 10f, 8f, 8f,
            )
        }
    }

    fun musicBackdrop(p: Painter, width: Float, height: Float, g: Layout, track: Int) {
        p.rect(0f, 0f, width, height, 0xff000000.toInt())
        // An out-of-range track index is clamped to the first or last song.
        val song = OriginalBeatzTracks.all[track.coerceIn(0, OriginalBeatzTracks.all.lastIndex)]
        // Places the title 50 units above the modal, but never closer than 28 units to the top of
        // the screen.
        val markY = maxOf(28f * g.unit, g.y - 50f * g.unit)
        OriginalBeatzFont.draw(
            p, song.title, width / 2f, markY, 18f * g.unit, width * 0.72f,
            0.61206555f, 0.61206555f, 0.02899118f,
        )
        OriginalBeatzFont.draw(
            p, song.artist, width / 2f, markY + 25f * g.unit, 12f * g.unit, width * 0.68f,
            0.21763763f, 0.61206555f, 0.00f,
        )
        val size = 12f * g.unit
        // Centres a strip of 16 player icons drawn 55 units above the bottom edge.
        val left = (width - size * 16f) / 2f
        repeat(16) { index ->
            p.image("beatz-player", left + index * size, height - 55f * g.unit, size, size)
        }
    }

    fun frame(p: Painter, id: GameId, g: Layout, title: String, width: Float) {
        // Blacks out a full-width band that spans the modal's height, then centres the title in
        // the header.
        p.rect(0f, g.y, width, g.height, 0xff000000.toInt())
        text(p, id, title, g.x + g.width / 2f, g.y + g.header / 2f, 24f * g.unit, g.width)
    }

    fun row(
        p: Painter,
        id: GameId,
        g: Layout,
        value: String,
        index: Int,
        focused: Boolean,
    ) {
        // Wraps the value into at most two lines. With a 440-wide modal at unit 1, the width is
        // 398 and the glyph height is 17, so a line holds 23 characters.
        val width = g.width - 42f * g.unit
        val height = 17f * g.unit
        val normalized = OriginalBeatzFont.display(value).replace('\n', ' ')
        val words = normalized.split(' ')
        val capacity = maxOf(1, (width / height).toInt())
        val lines = mutableListOf("")
        // A new line starts only when the current one is non-empty, the word would push it past
        // capacity, and fewer than two lines exist. Once two lines exist, all later words go on
        // the second line, and `fit` then shrinks the text to fit.
        words.forEach { word ->
            if (lines.last().isNotEmpty() && lines.last().length + word.length + 1 > capacity &&
                lines.size < 2) {
                lines.add("")
            }
            lines[lines.lastIndex] = if (lines.last().isEmpty()) word else "${lines.last()} $word"
        }
        val longest = lines.maxOf { it.length }
        // Size is capped by the nominal height, by the longest line's width, and by 80% of the row
        // split over lines spaced 1.2 apart. Two lines in a 44 row give 44*0.8/2.4≈14.7.
        val fit = minOf(height, width / maxOf(1, longest), g.row * 0.8f / (lines.size * 1.2f))
        val centre = g.rowY(index) + g.row / 2f
        lines.forEachIndexed { lineIndex, line ->
            val offset = lineIndex - (lines.size - 1) / 2f
            text(
                p, id, line, g.x + g.width / 2f,
                centre + offset * fit * 1.2f, fit, width,
            )
        }
        if (focused) text(
            p, id, ">", g.x + 10f * g.unit,
            centre, 16f * g.unit, 20f * g.unit,
        )
    }

    fun footer(
        p: Painter,
        id: GameId,
        g: Layout,
        label: String,
        x: Float,
        width: Float,
        focused: Boolean,
    ) {
        // Focus is shown by prefixing ">" to the label, which is centred in the x..x+width slot of
        // the footer band.
        text(
            p, id, if (focused) ">$label" else label,
            x + width / 2f, g.footerY + g.footer / 2f, 12f * g.unit, width - 6f * g.unit,
        )
    }
}
