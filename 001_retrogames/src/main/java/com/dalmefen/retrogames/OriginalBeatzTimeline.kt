/*
 * Maps an elapsed frame to a source frame: it clamps at endExclusive when there is no loop, and
 * otherwise wraps frames past the end back into loopStart until endExclusive.
 */
package com.dalmefen.retrogames

object OriginalBeatzTimeline {
    fun sourceFrame(
        frame: Long,
        endExclusive: Int,
        loopStart: Int?,
    ): Int {
        require(endExclusive > 0 && (loopStart == null || loopStart in 0 until endExclusive))
        if (loopStart == null) return frame.coerceAtMost(endExclusive.toLong()).toInt()
        if (frame < endExclusive) return frame.toInt()
        // For end 100, loop 40 and frame 130: 40 + 30 % 60 = 70.
        return (loopStart + (frame - endExclusive) % (endExclusive - loopStart)).toInt()
    }
}
