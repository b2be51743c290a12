/*
 * Counts a freeze lasting a given number of frames; a counter of -1 means idle.
 */
package com.dalmefen.retrogames

/**
 * Impact freeze timer.
 */
class RecoveredMiningHitStop(
    var counter: Int = -1,
    var duration: Int = 0,
) {
    fun start(frames: Int) {
        counter = 0
        duration = frames
    }

    fun advance(): Boolean {
        if (counter < 0) return false
        val frame = counter
        counter += 1
        // start(3) yields true for three calls, then false.
        if (frame >= duration) {
            counter = -1
            return false
        }
        return true
    }
}
