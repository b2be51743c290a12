/*
 * Computes one panel rectangle from the layout and reuses it for the stage-clear score screen and
 * the stage intro screen. Both screens paint the same bordered background first and then centre
 * their text inside it. Sizes scale by layout.unit. On the score screen, text height is also
 * bounded by a row height derived from the panel, so small panels shrink the text instead of
 * overflowing. Hint text is placed independently, near the bottom edge of the screen.
 */
package com.dalmefen.retrogames

/**
 * Draws the stage-clear score panel, the stage intro panel and hint text.
 *
 * The rows shown come from [RecoveredLandingResultPresentation.scoreRows];
 * this layer only handles placement and colors.
 */
internal object LandingAdaptivePresentation {
    private const val INK = 0xFF10191E.toInt()
    private const val ACCENT = 0xFF70DFD4.toInt()

    /**
     * Position and size in the same coordinate space as the layout.
     */
    private data class Panel(val x: Float, val y: Float, val width: Float, val height: Float)

    /**
     * Uses the space under the play field when it fits. Otherwise it centres a panel over the
     * field. For example, with width 400, height 800, unit 1, top 40 and fieldHeight 500,
     * available is 800 − 564 − 64 = 172, which is below 208. The result is then a 300 × 208 panel
     * at x 50, y 186.
     */
    private fun panel(layout: RaidersLayout): Panel {
        val top = layout.top + layout.fieldHeight + 24f * layout.unit
        val bottomReserve = 64f * layout.unit
        val available = layout.height - top - bottomReserve
        return if (layout.round || layout.compact || available < minOf(layout.width, layout.height) * 0.52f) {
            val width = minOf(layout.width, layout.height) * 0.75f
            val height = minOf(layout.width, layout.height) * 0.52f
            Panel((layout.width - width) / 2, layout.top + layout.fieldHeight / 2 - height / 2, width, height)
        } else {
            // Can come out at 0, which makes both screens skip drawing.
            val height = minOf(available, layout.width * 0.78f).coerceAtLeast(0f)
            Panel(16f * layout.unit, top, layout.width - 32f * layout.unit, height)
        }
    }

    /**
     * Measures the text first, then starts it half its width to the left of centerX.
     */
    private fun centered(p: Painter, text: String, centerX: Float, baseline: Float, size: Float, color: Int = 0xFFF6F2E9.toInt()) {
        val width = OriginalRaidersFont.measure(text, size)
        OriginalRaidersFont.draw(p, text, centerX - width / 2, baseline, size, color = color)
    }

    /**
     * The inner rectangle is inset by one unit on every side, leaving a one-unit accent rim around
     * the ink fill.
     */
    private fun background(p: Painter, box: Panel, unit: Float) {
        p.rect(box.x, box.y, box.width, box.height, ACCENT, 8f * unit)
        p.rect(box.x + unit, box.y + unit, box.width - 2 * unit, box.height - 2 * unit, INK, 7f * unit)
    }

    fun score(
        p: Painter,
        layout: RaidersLayout,
        flow: RecoveredLandingResultFlow,
        stage: Int,
        value: LandingPresentation.Breakdown,
    ) {
        if (!flow.visible) return
        val box = panel(layout)
        if (box.height <= 0f) return
        val unit = layout.unit
        // The panel is split into 7.4 rows. The heading sits at 1.1 rows and row i sits at i + 2.3
        // rows. With a height of 208, a row is about 28.1, and the heading size is min(22, 21.4) =
        // 21.4 at unit 1.
        val row = box.height / 7.4f
        val headingSize = minOf(22f * unit, row * 0.76f)
        background(p, box, unit)
        centered(
            p,
            "STAGE ${stage.toString().padStart(2, '0')} CLEAR",
            layout.width / 2,
            box.y + row * 1.1f,
            headingSize,
            ACCENT,
        )

        val rows = RecoveredLandingResultPresentation.scoreRows(flow, value)
        // Hidden rows keep their slot, so the index counts every row.
        for ((rowIndex, item) in rows.withIndex()) {
            if (!item.visible) continue
            val baseline = box.y + row * (rowIndex + 2.3f)
            val rowSize = headingSize
            val left = box.x + box.width * 0.09f
            val right = box.x + box.width - box.width * 0.09f
            // The fifth row gets a rule drawn 0.83 of a row above its baseline, and its value is
            // drawn in the accent colour.
            if (rowIndex == 4) p.line(left, baseline - row * 0.83f, right, baseline - row * 0.83f, ACCENT, unit)
            OriginalRaidersFont.draw(p, item.label, left, baseline, rowSize)
            val valueWidth = OriginalRaidersFont.measure(item.value, rowSize)
            // Values are right-aligned by subtracting their measured width from the right margin.
            OriginalRaidersFont.draw(p, item.value, right - valueWidth, baseline, rowSize, color = if (rowIndex == 4) ACCENT else 0xFFF6F2E9.toInt())
        }
    }

    fun stage(p: Painter, layout: RaidersLayout, stage: Int) {
        val box = panel(layout)
        if (box.height <= 0f) return
        background(p, box, layout.unit)
        centered(p, "GET READY", layout.width / 2, box.y + box.height * 0.30f, 18f * layout.unit, 0xFF9DA8C4.toInt())
        val label = "STAGE ${stage.toString().padStart(2, '0')}"
        // Shrinks the label to fit the panel width. "STAGE 03" has 8 characters, so the limit is
        // width / 7.4. A 300-wide panel gives about 40.5, so the size is capped at 38 when unit is
        // 1.
        val size = minOf(38f * layout.unit, box.width / (label.length * 0.8f + 1))
        centered(p, label, layout.width / 2, box.y + box.height * 0.63f, size, ACCENT)
    }

    fun hint(p: Painter, layout: RaidersLayout, text: String) {
        // The baseline sits 20 units above the bottom of the screen, whatever the panel's
        // position.
        centered(p, text, layout.width / 2, layout.height - 20f * layout.unit, 15f * layout.unit, ACCENT)
    }
}
