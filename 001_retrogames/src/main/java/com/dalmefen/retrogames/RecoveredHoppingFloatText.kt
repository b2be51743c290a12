/*
 * Holds ten float-text slots: spawn claims the first slot with mode 0, sets mode 3 and starts
 * playback; tickClocks advances every slot's clocks, and tickActors resets slots in modes 1 to 3
 * once any of their clocks has flag bit 1 set.
 */
package com.dalmefen.retrogames

import kotlin.ranges.coerceIn

/**
 * Ten-slot pool of floating score texts.
 */
class RecoveredHoppingFloatText {
    val pool = List(10) { RecoveredRaidersFloatSlot() }

    fun spawn(frames: Int, x: Float, y: Float, retro: Boolean = true) {
        // With no free slot the spawn is silently dropped.
        val slot = pool.firstOrNull { it.mode == 0 } ?: return
        slot.retro = retro
        slot.x = x.coerceIn(-550f, 550f)
        slot.y = y
        slot.mode = 3
        slot.paneFlags = slot.paneFlags or 1
        slot.refresh()
        slot.text = OriginalRaidersFloatText.format(frames)
        slot.positive = frames > 0
        slot.retro = retro
        // Zero or negative frames play variant 1; otherwise retro plays 2, else 0.
        slot.play(if (frames <= 0) 1 else if (retro) 2 else 0)
    }

    fun tickActors() {
        for (slot in pool) {
            if (slot.mode in 1..3 && slot.clocks.any { (it.flags and 1) != 0 }) {
                slot.reset()
            }
        }
    }

    fun tickClocks() {
        for (slot in pool) for (clock in slot.clocks) clock.tick()
    }

    fun render(p: Painter, width: Float, height: Float) = OriginalRaidersFloatText.render(p, width, height, pool)
}
