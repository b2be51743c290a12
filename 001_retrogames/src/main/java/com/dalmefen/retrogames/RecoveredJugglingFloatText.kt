/*
 * Keeps ten reusable "+score" labels. spawn takes the first idle slot, and tickActors records each
 * active slot's previous position and resets the slot once any of its clocks reports flag bit 1.
 */
package com.dalmefen.retrogames

internal class RecoveredJugglingFloatText {
    val pool: List<RecoveredRaidersFloatSlot> = List(10) { RecoveredRaidersFloatSlot() }

    fun spawn(score: Int, x: Float, y: Float, retro: Boolean = true) {
        // With all ten slots busy the popup is dropped; x is clamped to ±550 and the label sits 75
        // units above y.
        val slot = pool.firstOrNull { it.mode == 0 } ?: return
        slot.retro = retro
        slot.x = x.coerceIn(-550f, 550f)
        slot.y = y + 75f
        slot.mode = 2
        slot.paneFlags = slot.paneFlags or 1
        slot.refresh()
        slot.text = "+$score"
        slot.positive = true
        slot.play(if (retro) 2 else 0)
    }

    fun tickActors() = pool.forEach { slot ->
        if (slot.mode in 1..3) {
            slot.oldX = slot.x
            slot.oldY = slot.y
            if (slot.clocks.any { it.flags and 1 != 0 }) slot.reset()
        }
    }

    fun tickClocks() = pool.forEach { slot -> slot.clocks.forEach { it.tick() } }

    fun render(p: Painter, width: Float, height: Float) =
        OriginalRaidersFloatText.render(p, width, height, pool)
}
