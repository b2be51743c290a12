/*
 * Keeps up to 32 chart notes from OriginalBeatzQueue in play order. update refills the list when
 * it runs low, recomputes each note's progress from the raw playhead, and drops passed notes from
 * the front, reporting unhit ones through onMiss. head advances modulo 32 with each drop, and seed
 * restores such a window directly.
 */
package com.dalmefen.retrogames

/**
 * Tracks the window of visible chart notes and advances it as the audio plays.
 */
internal class OriginalBeatzCursor<N : OriginalBeatzCursor.Note>(
    private val track: OriginalBeatzTrack, extreme: Boolean,
    private val loop: Boolean = track.audioLoopStartSample != null,
    private val create: (Int, OriginalBeatzQueue.Entry) -> N,
) {
    interface Note {
        val sourceIndex: Int
        val sample: Float
        var state: Int
        var progress: Float
    }

    private val queue = OriginalBeatzQueue(track, extreme)
    /**
     * Extreme charts refill earlier, when fewer than 24 notes are held rather than 16.
     */
    private val refillBelow = if (extreme) 24
        else 16
    private val active = ArrayList<N>()
    val notes: List<N> get() = active
    var head = 0
        private set

    internal fun seed(indices: List<Int>, states: List<Int>, head: Int) {
        require(indices.size <= 32 && indices.size == states.size && head in 0 until
            32)
        active.clear(); this.head = head
        indices.forEachIndexed { i, source -> active += create(source, queue.entries[source]).also { it.state = states[i] } }
    }
    /**
     * A note sample more than 500000 below the playhead plus 2000 is treated as lying beyond a
     * loop wrap. In that case raw is shifted by chartLoopStartSample minus chartBoundarySample
     * before progress is computed.
     */
    fun progress(sample: Float, raw: Int) = OriginalBeatzRules.progress(sample,
        if (sample - (raw + 2000) < -500000f)
            raw + track.chartLoopStartSample - track.chartBoundarySample else raw, track.sampleRate, track.bpm)

    fun update(raw: Int, onMiss: (N) -> Unit = {}) {
        if (raw < 0) return
        if (active.isEmpty() || active.size < refillBelow) {
            // New notes are queued after the last held sample, or 2000 samples past the playhead
            // when the list is empty. The fill requests 31 minus the current size, and the add
            // below still caps the list at 32.
            val after = active.lastOrNull()?.sample ?: (raw + 2000).toFloat()
            queue.fill(after, 31 - active.size, loop).forEach {
                if (active.size < 32) active += create(queue.entries.indexOfFirst { entry -> entry === it }, it)
            }
        }
        active.forEach { it.progress = progress(it.sample, raw) }
        var remove = 0
        val adjusted = (raw + 2000).toFloat()
        for (note in active) {
            // A note far past the playhead marks a loop wrap: drop it and stop scanning.
            if (note.sample - adjusted > 500000f) {
                remove++
                break
            }
            // Removal stops at the first note whose progress is at most 1.2, so only a leading run
            // of passed notes is dropped.
            if (note.progress <= 1.2f) break
            remove++
            if (note.state == 0) {
                note.state = 1
                onMiss(note)
            }
        }
        if (remove > 0) {
            active.subList(0, remove).clear()
            // For example, head 30 with 5 removals becomes 3.
            head = (head + remove) % 32
        }
    }
}
