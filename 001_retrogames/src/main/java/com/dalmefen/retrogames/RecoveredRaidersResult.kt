/*
 * Computes where a centered result panel sits for a given screen size and draws it: the score and
 * rank lines, then the RETRY and QUIT rows with a cursor image. render calls layout for position
 * and scale, and highlight to decide which lines turn yellow. Every constant comes from
 * RecoveredRaidersResultData in unscaled units and is multiplied by the layout scale. Text goes
 * through OriginalRaidersFont and the cursor through Painter.image, so "raiders-result-cursor" in
 * textureNames must be loaded before drawing.
 */
package com.dalmefen.retrogames

import com.dalmefen.retrogames.RecoveredRaidersResultData.BASELINE
import com.dalmefen.retrogames.RecoveredRaidersResultData.BOTTOM
import com.dalmefen.retrogames.RecoveredRaidersResultData.BUTTON_X
import com.dalmefen.retrogames.RecoveredRaidersResultData.CURSOR_SIZE
import com.dalmefen.retrogames.RecoveredRaidersResultData.CURSOR_TOP
import com.dalmefen.retrogames.RecoveredRaidersResultData.CURSOR_X
import com.dalmefen.retrogames.RecoveredRaidersResultData.EM
import com.dalmefen.retrogames.RecoveredRaidersResultData.HEADER
import com.dalmefen.retrogames.RecoveredRaidersResultData.HEIGHT
import com.dalmefen.retrogames.RecoveredRaidersResultData.RANK_BASELINE
import com.dalmefen.retrogames.RecoveredRaidersResultData.ROW
import com.dalmefen.retrogames.RecoveredRaidersResultData.SCORE_BASELINE
import com.dalmefen.retrogames.RecoveredRaidersResultData.SCORE_X
import com.dalmefen.retrogames.RecoveredRaidersResultData.VALUE_X
import com.dalmefen.retrogames.RecoveredRaidersResultData.WIDTH

object RecoveredRaidersResult {
    data class Highlight(val score: Boolean, val rank: Boolean)

    data class Layout(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val rowHeight: Float,
        val scale: Float,
        val adaptive: Boolean
    ) {
        /**
         * height holds only the header and two rows, so the BOTTOM margin is added here to get the
         * full framed height.
         */
        val panelHeight: Float get() = height + BOTTOM * scale
        /**
         * Rows start under the scaled header; at scale 1 with 70-unit rows, row 0 centers at y +
         * 225 and row 1 at y + 295.
         */
        fun rowCenter(row: Int): Float = y + HEADER * scale + (row + 0.5f) * rowHeight
    }

    /**
     * The prior best is clamped at 0, so with best -5 a score of 0 is not highlighted. The rank
     * lights up once its index reaches the maximum.
     */
    fun highlight(score: Int, best: Int, rank: Int, maximum: Int): Highlight =
        Highlight(score > best.coerceAtLeast(0), rank >= maximum)

    val textureNames: List<String> = listOf("raiders-result-cursor")

    /**
     * A non-positive size gives an all-zero layout. At 1280x960 the scale is 1, rows are 70 and
     * the panel is 700x330 at (290, 295). A round 360x360 screen gives scale ≈0.401, with rows
     * raised to 40.
     */
    fun layout(width: Float, height: Float, round: Boolean, compact: Boolean): Layout {
        if (width <= 0f || height <= 0f) return Layout(0f, 0f, 0f, 0f, 0f, 0f, false)
        val minSide = minOf(width, height)
        // A screen counts as portrait when its height is at least 1.35 times its width, for
        // example 400x540.
        val portrait = height >= width * 1.35f
        val adaptive = round || compact || portrait
        val scale = when {
            round -> minSide * 0.78f / WIDTH
            compact -> minOf(width * 0.9f / WIDTH, height * 0.7f / HEIGHT)
            portrait -> width * 0.9f / WIDTH
            else -> minOf(width / 1280f, height / 960f)
        }
        // On round, compact or portrait screens each row gets a minimum height tied to the shorter
        // side, so buttons stay tappable when scaling shrinks them. The desktop case uses 0 and
        // keeps ROW * scale.
        val rowHeight = maxOf(
            ROW * scale,
            if (round) 40f * minSide / 360f else if (compact) 48f * minSide / 360f else if (portrait) 96f * minSide / 400f else 0f
        )
        val panelWidth = WIDTH * scale
        val panelHeight = HEADER * scale + 2f * rowHeight
        return Layout(
            x = (width - panelWidth) / 2f,
            y = (height - panelHeight - BOTTOM * scale) / 2f,
            width = panelWidth,
            height = panelHeight,
            rowHeight = rowHeight,
            scale = scale,
            adaptive = adaptive
        )
    }

    fun render(
        p: Painter,
        id: GameId,
        score: Int,
        focus: Int,
        frame: Int,
        width: Float,
        height: Float,
        round: Boolean,
        compact: Boolean,
        priorBestScore: Int = 0,
        cursorVisible: Boolean = true,
        cursorMask: Int = if (cursorVisible) 1 shl focus else 0
    ) {
        // Nothing is drawn before the first frame or on a zero-size screen.
        if (frame < 1 || width <= 0f || height <= 0f) return
        val layout = layout(width, height, round, compact)
        val scale = layout.scale
        // Adaptive layouts first dim the whole screen behind the panel.
        if (layout.adaptive) p.rect(0f, 0f, width, height, 0x99000000.toInt())
        val border = 5f * scale
        // A white rectangle with a black one inset by 5 scaled units on top leaves a white frame.
        p.rect(layout.x, layout.y, layout.width, layout.panelHeight, 0xFFFFFFFF.toInt())
        p.rect(
            layout.x + border,
            layout.y + border,
            layout.width - 2f * border,
            layout.panelHeight - 2f * border,
            0xFF000000.toInt()
        )
        val rank = RecoveredRaidersRank.index(RecoveredRaidersRank.type(id), score)
        val highlights = highlight(score, priorBestScore, rank, RecoveredRaidersRank.maximumIndex(id))
        val yellow = 0xFFFFFF00.toInt()
        val scoreColor = if (highlights.score) yellow else 0xFFFFFFFF.toInt()
        val rankColor = if (highlights.rank) yellow else 0xFFFFFFFF.toInt()
        // Only x is made panel-relative here; callers pass y already in screen coordinates.
        fun label(value: String, cssX: Float, cssY: Float, color: Int = 0xFFFFFFFF.toInt()) =
            OriginalRaidersFont.draw(
                p,
                value,
                layout.x + cssX * scale,
                cssY,
                EM * scale,
                color = color
            )

        label("SCORE", SCORE_X, layout.y + SCORE_BASELINE * scale, scoreColor)
        // A score of 42 shows as "00042"; longer scores are not cut.
        label(score.toString().padStart(5, '0'), VALUE_X, layout.y + SCORE_BASELINE * scale, scoreColor)
        label("RANK", SCORE_X, layout.y + RANK_BASELINE * scale, rankColor)
        label(RecoveredRaidersRank.rank(id, score), VALUE_X, layout.y + RANK_BASELINE * scale, rankColor)
        // The buttons appear only from frame 60 onward.
        if (frame >= 60) {
            for (row in 0..1) {
                val y = layout.rowCenter(row)
                // Bit 0 of the mask draws the cursor on RETRY and bit 1 on QUIT, so both can show
                // at once.
                if (cursorMask and (1 shl row) != 0) p.image(
                    "raiders-result-cursor",
                    layout.x + CURSOR_X * scale,
                    y - CURSOR_TOP * scale,
                    CURSOR_SIZE * scale,
                    CURSOR_SIZE * scale
                )
                label(if (row == 0) "RETRY" else "QUIT", BUTTON_X, y + BASELINE * scale)
            }
        }
    }
}
