/*
 * Snaps a position to the 5-unit grid anchored at (-640, -480) unless snap is false. For example,
 * x 7 with width 3 at unit scales gives 7.5.
 */
package com.dalmefen.retrogames

import kotlin.math.floor

object RecoveredRaidersDisplay {
    fun position(x: Float, y: Float, width: Float, height: Float, scaleX: Float = 1f, scaleY: Float = 1f, baseX: Float = 1f, baseY: Float = 1f, snap: Boolean = true): Pair<Float, Float> =
        if (!snap) x to y else {
            // Odd pixel sizes are shifted by half a grid cell.
            (floor((x + 640f) / 5f) * 5f - 640f + if ((width * (baseX * scaleX)).toInt() and 1 != 0) 2.5f else 0f) to
                (floor((y + 480f) / 5f) * 5f - 480f + if ((height * (baseY * scaleY)).toInt() and 1 != 0) 2.5f else 0f)
        }
}
