/*
 * Counts frames down to zero and scores the frames that have passed.
 */
package com.dalmefen.retrogames

class RecoveredHoppingTimer(
    var frames: Int = 3600,
    var elapsedFrames: Int = 0,
) {
    val score: Int
        get() = (elapsedFrames / 6) * 4

    fun add(frames: Int) {
        // Adding time does nothing once the timer reaches 0.
        if (this.frames > 0) this.frames = (this.frames + frames).coerceIn(0, 5999)
    }

    fun finishFrame(): Boolean {
        if (frames <= 0) return true
        frames--
        elapsedFrames++
        return false
    }
}
