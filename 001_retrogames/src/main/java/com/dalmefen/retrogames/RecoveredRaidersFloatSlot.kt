/*
 * Keeps a slot's position, the pane position derived from it and three clocks; reset returns the
 * slot to the origin and clears the lowest pane flag before refresh recomputes the pane.
 */
package com.dalmefen.retrogames

class RecoveredRaidersFloatSlot {

    var x = 0f

    var y = 0f

    var oldX = 0f
    var oldY = 0f

    var mode = 0

    var paneX = 0f
    var paneY = 0f
    var paneFlags = 0

    var text = ""

    var positive = false

    var retro = true

    fun refresh() {
        val p = RecoveredRaidersDisplay.position(x, y, 30f, 40f, snap = retro)
        paneX = p.first
        paneY = p.second
        paneFlags = paneFlags or 0x10
    }

    val clocks = List(3) { RecoveredHoppingAnimation.Clock(39, false) }

    fun play(index: Int) {
        clocks.forEach {
            it.frame = 0f
            it.speed = 0f
            it.flags = 2048
        }
        // Only the chosen clock gets a nonzero speed, and the others stay at frame 0.
        clocks[index].speed = 1f
    }

    fun reset() {
        mode = 0
        x = 0f
        y = 0f
        paneFlags = paneFlags and 1.inv()
        refresh()
    }
}
