/*
 * Counts frames down, clamped to 0..3000 on add, and reports expiry once none remain.
 */
package com.dalmefen.retrogames

class RecoveredMiningTimer(var frames: Int = 2400, var elapsedFrames: Int = 0) {
    fun add(frames: Int) {
        this.frames = (this.frames + frames).coerceIn(0, 3000)
    }

    fun finishFrame(): Boolean {
        if (frames <= 0) return true
        elapsedFrames++
        frames--
        return false
    }
}
