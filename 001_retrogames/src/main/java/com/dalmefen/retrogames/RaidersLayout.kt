/*
 * Fits a 4:3 playfield into a screen of any size and draws one frame around it. The constructor
 * properties compute the field's size, its offset and a size unit. Both `render` and `worldX` rely
 * on those values. `render` fills the background and draws grid lines. It then hands a translated,
 * clipped painter to the caller's `draw` callback for the field itself. Only when the layout is
 * adaptive does it then add its own score/metric HUD, prompts and touch-control panels in the
 * margins.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Resolution-independent 4:3 playfield plus size-scaled HUD/control metrics. */
internal data class RaidersLayout(
    val width: Float,
    val height: Float,
    val round: Boolean = false,
    val compact: Boolean = false,
) {
    /**
     * True for round, compact or tall portrait screens. For example, 400x540 qualifies because 540
     * >= 400*1.35. Only adaptive layouts draw their own HUD and controls outside the field.
     */
    val adaptive = round || compact || height >= width * 1.35f
    private val diameter = min(width, height)
    /**
     * Round screens use 78% of the shorter side. Otherwise this is the widest 4:3 field that fits:
     * 800x480 gives min(800, 640) = 640 wide and 480 tall.
     */
    val fieldWidth = if (round) diameter * 0.78f else min(width, height * 4f / 3f)
    val fieldHeight = fieldWidth * 0.75f
    val left = (width - fieldWidth) / 2f
    val top = when {
        round -> height * 0.51f - fieldHeight / 2f
        compact -> (height - fieldHeight) / 2f
        // Places the field 30% of the way down the spare height, leaving most of it below for
        // control panels.
        adaptive -> (height - fieldHeight) * 0.30f
        else -> (height - fieldHeight) / 2f
    }
    /**
     * One unit per 400 px of the shorter side; every HUD size and margin below is scaled by it.
     */
    val unit = diameter / 400f

    /**
     * Converts a screen x into field coordinates 0..360, clamping so touches beside the field land
     * on its edges.
     */
    fun worldX(x: Float) = ((x - left) / fieldWidth * 360f).coerceIn(0f, 360f)

    fun render(
        p: Painter, id: GameId, score: Int, metric: String, label: String,
        timerFrames: Int? = null, rewardFeedback: String? = null,
        announcement: String? = null, showControls: Boolean = true,
        draw: (Painter, Float, Float, Boolean) -> Unit,
    ) {
        if (width <= 0f || height <= 0f) return
        p.rect(0f, 0f, width, height, 0xFF10151C.toInt())
        val sx = 32f * unit
        // The extra line from `ceil` covers the bottom edge when the height is not a multiple of
        // the spacing.
        if (sx > 0f) for (i in 0..ceil(height / sx).toInt()) {
            p.line(0f, i * sx, width, i * sx, 0xFF19232C.toInt(), unit)
        }
        // The translation and clip are undone in `finally`, so they cannot leak into the HUD even
        // if `draw` throws.
        p.push(left, top)
        try {
            p.clipRect(0f, 0f, fieldWidth, fieldHeight)
            // The flag passed on is true exactly when this layout will not draw a HUD of its own.
            draw(p, fieldWidth, fieldHeight, !adaptive)
        } finally {
            p.pop()
        }
        if (!adaptive) return

        val accent = when (id) {
            GameId.MINING -> 0xFFF1C958.toInt()
            GameId.HOPPING -> 0xFF8EDD64.toInt()
            GameId.JUGGLING -> 0xFFEC9A64.toInt()
            else -> 0xFF70DFD4.toInt()
        }
        // Timers below 1200 frames switch the metric to the HUD timer colour; otherwise it uses
        // the game accent.
        val metricColor = if (timerFrames != null && timerFrames < 1200) {
            OriginalRaidersHud.timerColor(timerFrames)
        } else accent
        val feedbackColor = if (rewardFeedback?.startsWith("-") == true) 0xFFFF4747.toInt() else 0xFFFFFF00.toInt()
        // An announcement takes priority over reward feedback and is drawn in the accent colour.
        // Negative rewards are red and others yellow.
        val feedback = announcement ?: rewardFeedback?.let { "TIME $it" }
        val activeFeedbackColor = if (announcement != null) accent else feedbackColor

        // Round and compact screens get a two-line HUD in the top margin and a single prompt or
        // feedback line near the bottom.
        if (round || compact) {
            val y = top * 0.66f
            renderText(p, metric, width * 0.32f, y, 26f * unit, metricColor)
            renderText(p, score.toString().padStart(5, '0'), width * 0.67f, y, 26f * unit)
            renderText(p, label, width * 0.32f, y - 20f * unit, 10f * unit, 0xFF9DA8C4.toInt())
            renderText(p, "SCORE", width * 0.67f, y - 20f * unit, 10f * unit, 0xFF9DA8C4.toInt())
            val defaultPrompt = when (id) {
                GameId.MINING -> "DRAG TO STEER"
                GameId.JUGGLING -> "DRAG EACH SIDE"
                GameId.LANDING -> "L  BOOST  R"
                else -> "HOLD + DRAG"
            }
            if (showControls || feedback != null) {
                renderText(
                    p, feedback ?: defaultPrompt, width / 2f, height * if (round) 0.86f else 0.95f,
                    if (feedback != null) 17f * unit else 13f * unit,
                    if (feedback != null) activeFeedbackColor else accent,
                )
            }
            return
        }

        val labelY = top * 0.7f - 31f * unit
        val valueY = top * 0.7f
        renderText(p, label, width * 0.25f, labelY, 13f * unit, 0xFF9DA8C4.toInt())
        renderText(p, "SCORE", width * 0.75f, labelY, 13f * unit, 0xFF9DA8C4.toInt())
        renderText(p, metric, width * 0.25f, valueY, 32f * unit, metricColor)
        renderText(p, score.toString().padStart(5, '0'), width * 0.75f, valueY, 32f * unit)

        val controlTop = top + fieldHeight + 24f * unit
        // Panels fill the space under the field less a bottom margin, and appear only when at
        // least 48 units tall.
        val controlHeight = (height - controlTop - 36f * unit).coerceAtLeast(0f)
        if (showControls && controlHeight >= 48f * unit) {
            val split = id == GameId.JUGGLING || id == GameId.LANDING
            val labels = when (id) {
                GameId.MINING -> listOf("DRAG TO STEER")
                GameId.JUGGLING -> listOf("LEFT PADDLE", "RIGHT PADDLE")
                GameId.LANDING -> listOf("LEFT BOOST", "RIGHT BOOST")
                else -> listOf("HOLD TO JUMP")
            }
            labels.forEachIndexed { i, text ->
                val cellWidth = width / if (split) 2 else 1
                val x = i * cellWidth
                p.rect(x + 16f * unit, controlTop, cellWidth - 32f * unit, controlHeight, 0xFF202E36.toInt(), 16f * unit)
                renderText(p, text, (i + 0.5f) * cellWidth, controlTop + controlHeight * 0.44f, 16f * unit, accent)
                val help = when (id) {
                    GameId.MINING -> "HOLD STILL / SECOND FINGER BOOST"
                    GameId.JUGGLING -> "DRAG TO MOVE"
                    GameId.LANDING -> "TOUCH + HOLD"
                    else -> "DRAG LEFT / RIGHT TO STEER"
                }
                renderText(p, help, (i + 0.5f) * cellWidth, controlTop + controlHeight * 0.68f, if (split) 11f * unit else 12f * unit, 0xFF9DA8C4.toInt())
            }
            // The feedback box needs a taller panel (130 units) so it does not overlap the labels.
            if (feedback != null && controlHeight >= 130f * unit) {
                val size = 20f * unit
                val boxWidth = OriginalRaidersFont.measure(feedback, size) + 28f * unit
                p.rect((width - boxWidth) / 2f, controlTop + controlHeight * 0.13f, boxWidth, 36f * unit, 0xFF10191E.toInt(), 8f * unit)
                renderText(p, feedback, width / 2f, controlTop + controlHeight * 0.13f + 25f * unit, size, activeFeedbackColor)
            }
        }
    }

    private fun renderText(
        p: Painter, text: String, center: Float, baseline: Float, size: Float,
        color: Int = 0xFFF6F2E9.toInt(),
    ) {
        val measured = OriginalRaidersFont.measure(text, size)
        // Shifts left by half the measured width so `center` is the text's horizontal midpoint.
        OriginalRaidersFont.draw(p, text, center - measured / 2f, baseline, size, color = color)
    }
}
