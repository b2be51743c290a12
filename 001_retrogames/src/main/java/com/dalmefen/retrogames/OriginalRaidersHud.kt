package com.dalmefen.retrogames

/** Draws the raiders stages' HUD text panes with [OriginalRaidersFont]. */
object OriginalRaidersHud {
    /**
     * A HUD text pane: left edge, baseline, width, em size and alignment
     * (1 = left, 2 = right).
     */
    private data class TextPane(val left: Float, val baseline: Float, val width: Float,
                                val emX: Float, val emY: Float, val alignment: Int)

    /**
     * ARGB written as a Long literal; toInt keeps the low 32 bits, so opaque white becomes a
     * negative Int.
     */
    private const val WHITE = 0xFFFFFFFF.toInt()

    // Pane layout on a 320x240 screen.
    private val panes = mapOf(
        "T_Time_00" to TextPane(2.500f, 11.1875f, 75f, 12.5f, 12.5f, 1),
        "T_Time_01" to TextPane(52.500f, 11.1875f, 75f, 12.5f, 12.5f, 1),
        "T_Score_00" to TextPane(182.500f, 11.1875f, 75f, 12.5f, 12.5f, 2),
        "T_Score_01" to TextPane(267.500f, 11.1875f, 50f, 12.5f, 12.5f, 2),
        "T_Stage_00" to TextPane(2.500f, 236.1875f, 62.5f, 12.5f, 12.5f, 1),
        "T_Stage_01" to TextPane(62.5f, 236.1875f, 62.5f, 12.5f, 12.5f, 1),
    )

    /** Draws [value] in the named pane scaled by [sx]/[sy]; right-aligned panes end at
     *  their right edge. */
    private fun field(p: Painter, name: String, value: String, sx: Float = 1f, sy: Float = 1f,
                      color: Int = WHITE) {
        /**
         * getValue throws on an unknown pane name instead of skipping the draw.
         */
        val pane = panes.getValue(name)
        /**
         * Right alignment is worked out in 320x240 units at the unscaled em and then scaled with
         * everything else, so the text ends at left + width (317.5 for T_Score_01).
         */
        val x = if (pane.alignment == 2) pane.left + pane.width -
                OriginalRaidersFont.measure(value, pane.emX) else pane.left
        OriginalRaidersFont.draw(p, value, x * sx, pane.baseline * sy,
            pane.emX * sx, pane.emY * sy, color)
    }

    /** Timer tint: red under 600 frames, amber under 1200, otherwise white. */
    fun timerColor(frames: Int): Int = when {
        // At 60 frames per second, red is under 10 s and amber under 20 s.
        frames < 600 -> 0xFFFF0707.toInt()
        frames < 1200 -> 0xFFAF4700.toInt()
        else -> WHITE
    }

    /** Draws the time and score panes; the time is tinted by [timerColor] unless
     *  [timeColor] is given. */
    fun timeAndScore(p: Painter, width: Float, height: Float, seconds: Float,
                     score: Int, timeColor: Int? = null,
                     frames: Int = (seconds.coerceAtLeast(0f) * 60f + 1e-4f).toInt()) {
        // Layout units are 320x240, so a 640x480 target gives sx = sy = 2. The default frames adds
        // 1e-4 so a product landing just under a whole frame still truncates up to it.
        val sx = width / 320f; val sy = height / 240f
        val color = timeColor ?: timerColor(frames)
        field(p, "T_Time_00", "TIME", sx, sy, color)
        // Whole seconds padded to two digits, then tenths from the leftover frames. For example,
        // 754 frames gives "12" and 34 / 6 = 5, so "12.5". Past 99 s the seconds take three
        // digits.
        field(p, "T_Time_01", "${frames / 60}".padStart(2, '0') + ".${frames % 60 / 6}", sx, sy, color)
        score(p, width, height, score)
    }

    fun score(p: Painter, width: Float, height: Float, value: Int) {
        val sx = width / 320f; val sy = height / 240f
        field(p, "T_Score_00", "SCORE", sx, sy)
        field(p, "T_Score_01", "$value".padStart(5, '0'), sx, sy)
    }

    /** Draws the landing stage's HUD: time, score and the stage number out of 10. */
    fun landing(p: Painter, frames: Int, score: Int, stage: Int) {
        // frames is passed through so the timer shows the exact count rather than one rebuilt from
        // frames / 60f.
        timeAndScore(p, 320f, 240f, frames / 60f, score, frames = frames)
        field(p, "T_Stage_00", "STAGE")
        field(p, "T_Stage_01", "$stage".padStart(2, '0') + "/10")
    }
}
