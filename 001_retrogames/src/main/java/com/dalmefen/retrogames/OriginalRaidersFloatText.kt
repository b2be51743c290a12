/*
 * Formats frame counts as signed seconds and draws visible float-text slots in a 1280x960 layout
 * centred on the origin, scaled to the screen.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object OriginalRaidersFloatText {
    /**
     * Uses 60 frames per second plus tenths, so 150 gives "+2.5"; widening to Long keeps abs
     * correct for Int.MIN_VALUE.
     */
    fun format(frames: Int): String =
        (if (frames > 0) "+" else "-") + abs(frames.toLong()).let { "${it / 60}.${it % 60 / 6}" }

    /**
     * Only positive retro slots rise, by retroY at the third clock's frame clamped to 0..39.
     */
    internal fun offset(slot: RecoveredRaidersFloatSlot): Float = if (!slot.positive || !slot.retro) 0f
    else RecoveredHoppingFloatTextData.retroY[
        slot.clocks[2].displayFrame.toInt().coerceIn(0, 39),
    ]

    fun render(p: Painter, width: Float, height: Float, pool: List<RecoveredRaidersFloatSlot>) {
        val fixedW = 50f
        val fixedH = 50f
        val widthRatio = width / 1280f
        val heightRatio = height / 960f
        pool.forEach { slot ->
            if (slot.mode in 1..3 && slot.paneFlags and 1 != 0) {
                val extra = offset(slot)
                val pane = slot.paneX + 640f - OriginalRaidersFont.measure(slot.text, fixedW) / 2
                val baseline = 480f - slot.paneY - extra + 20.75f
                OriginalRaidersFont.draw(
                    p,
                    slot.text,
                    pane * widthRatio,
                    baseline * heightRatio,
                    fixedW * widthRatio,
                    fixedH * heightRatio,
                    color(slot),
                )
            }
        }
    }

    internal fun color(slot: RecoveredRaidersFloatSlot) = if (slot.positive) 0xffffff00.toInt() else 0xffff0000.toInt()
}
