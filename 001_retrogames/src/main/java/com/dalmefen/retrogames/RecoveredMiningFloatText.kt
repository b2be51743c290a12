/*
 * Shows up to ten pooled float texts of a frame count, each claiming the first idle slot and freed
 * when one of its clocks reaches frame 39.
 */
package com.dalmefen.retrogames

class RecoveredMiningFloatText {
    val pool = List(10) { RecoveredRaidersFloatSlot() }

    fun spawn(frames: Int, x: Float, y: Float, retro: Boolean = true) {
        // Spawns made while all ten slots are active are dropped.
        val slot = pool.firstOrNull { it.mode == 0 } ?: return
        slot.retro = retro
        slot.x = x
        slot.y = y
        slot.mode = 2
        slot.paneFlags = slot.paneFlags or 1
        slot.refresh()
        slot.text = OriginalRaidersFloatText.format(frames)
        slot.positive = true
        slot.play(if (retro) 2 else 0)
    }

    fun tickActors() {
        pool.forEach { slot ->
            if (slot.mode in 1..3) {
                // The previous position is stored for slots in modes 1 to 3 only.
                slot.oldX = slot.x
                slot.oldY = slot.y
                if (slot.clocks.any { it.frame == 39f }) slot.reset()
            }
        }
    }

    fun tickClocks() {
        pool.forEach { slot -> slot.clocks.forEach(RecoveredHoppingAnimation.Clock::tick) }
    }

    fun render(p: Painter, width: Float, height: Float) {
        OriginalRaidersFloatText.render(p, width, height, pool)
    }
}
