/*
 * Remembers the last playback position and, on each observe call, fires rhythm(true) or
 * rhythm(false) on pooled jellies with nonzero mode for every high or low marker passed. For
 * example, going from 2_460_000 to 5_000 wraps and crosses the two last low markers.
 */
package com.dalmefen.retrogames

class RecoveredJugglingRhythm {
    var previous = 0

    fun observe(current: Int, pool: List<RecoveredJugglingJelly>) {
        // A marker counts once playback moves past it, including across the loop wrap.
        fun crossed(marker: Int) = if (previous < current) marker < current && previous <= marker
        else previous != current && (marker < current || previous <= marker)
        for (marker in RecoveredJugglingRhythmData.high) {
            if (crossed(marker)) {
                pool.forEach { if (it.mode != 0) it.rhythm(true) }
            }
        }
        for (marker in RecoveredJugglingRhythmData.low) {
            if (crossed(marker)) {
                pool.forEach { if (it.mode != 0) it.rhythm(false) }
            }
        }
        // Updated after both loops, so each marker fires once per crossing.
        previous = current
    }
}
