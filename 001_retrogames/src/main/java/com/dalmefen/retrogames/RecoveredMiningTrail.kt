/*
 * Keeps a fixed pool of grid-snapped stamps that scroll down and expire past the bottom. A stamp
 * is added whenever the tracked point reaches a new 5-unit cell, and latest indexes the newest
 * stamp.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

class RecoveredMiningTrail(count: Int = 300) {
    class Stamp(var x: Float = 0f, var y: Float = 300f, var active: Boolean = false)

    val stamps = List(count) { Stamp() }
    var latest = 0

    init {
        stamps.forEachIndexed { index, stamp ->
            val y = RecoveredRaidersMath.fused(index.toFloat(), 5f, 300f)
            if (y <= 485f) {
                stamp.x = gridX(0f)
                stamp.y = gridY(y)
                stamp.active = true
                latest = index
            }
        }
    }

    fun translate(x: Float, y: Float) {
        stamps.forEach {
            it.x += x
            it.y += y
        }
    }

    fun advance(x: Float, y: Float, scrollRate: Float) {
        stamps.forEach { stamp ->
            if (stamp.active) {
                // Expires a stamp once its next y would exceed 664.
                if (stamp.y + scrollRate + -64f > 600f) stamp.active = false else stamp.y += scrollRate
            }
        }
        val previous = stamps[latest]
        val previousX = gridX(previous.x)
        val previousY = gridY(previous.y)
        val nextX = gridX(x)
        val nextY = gridY(y)
        // Moves of less than one cell on both axes add nothing, and a full pool drops the point
        // without notice.
        if (abs(previousX - nextX) < 5f && abs(previousY - nextY) < 5f) return
        val free = stamps.indexOfFirst { !it.active }
        if (free < 0) return
        stamps[free].apply {
            active = true
            // Keeps the previous stamp's offset within its cell, so grid-aligned stamps stay
            // aligned.
            this.x = previous.x - previousX + nextX
            this.y = previous.y - previousY + nextY
        }
        latest = free
    }

    // Snap to a 5-unit grid anchored at the screen corner.
    private fun gridX(x: Float): Float = ((x + 640f) / 5f).toInt() * 5 - 640f
    private fun gridY(y: Float): Float = ((y + 480f) / 5f).toInt() * 5 - 480f
}
