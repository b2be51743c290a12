/*
 * Merges the chosen difficulty's left and right notes and converts each tick to a sample. It then
 * hands out batches of the next notes after a given sample. When the first pass comes up short and
 * looping is on, it takes the rest from the chart's loop start.
 */
package com.dalmefen.retrogames

class OriginalBeatzQueue(
    private val track: OriginalBeatzTrack,
    extreme: Boolean,
) {
    data class Entry(val sample: Float, val type: Int)

    val entries: List<Entry> = OriginalBeatzRules
        .merge(if (extreme) track.extremeLeft else track.normalLeft, if (extreme) track.extremeRight else track.normalRight)
        .map { Entry(track.noteSample(it.tick), it.type) }

    fun fill(afterSample: Float, requested: Int, loop: Boolean = track.audioLoopStartSample != null): List<Entry> {
        require(requested > 0)
        val out = ArrayList<Entry>()
        var remaining = requested
        remaining = appendTo(out, remaining, afterSample)
        // Starting one sample early lets a note exactly at the loop start pass the strict
        // greater-than check in appendTo.
        if (remaining > 0 && loop) appendTo(out, remaining, track.chartLoopStartSample - 1f)
        return out
    }

    private fun appendTo(out: MutableList<Entry>, remaining: Int, after: Float): Int {
        var accepted = 0
        for (entry in entries) {
            if (accepted >= remaining) {
                // A note on the same sample as the last accepted one still goes in.
                if (out.lastOrNull()?.sample == entry.sample) out += entry
                // Returning 0 tells fill the quota is met, so it does not make a second pass.
                return 0
            }
            if (entry.sample <= after) continue
            // The scan stops at the first unplayable sample instead of skipping past it.
            if (!track.isPlayableSample(entry.sample)) break
            out += entry
            accepted++
        }
        return remaining - accepted
    }
}
