/*
 * Advances a looping track selector by one frame per tick call. Previous and next wrap over
 * tracks, and a toggle or playback that ended on its own flips playing. Any change made while
 * playing arms a 60-tick countdown, and when it runs out while unlocked, the track to start is
 * returned.
 */
package com.dalmefen.retrogames

class OriginalBeatzTransport(val tracks: Int = 31) {
    var track = 0
    var mode = 0
    var playing = false
    var delay = 0
    var animation = 0
    data class Events(val stopped: Boolean, val startTrack: Int?)
    fun tick(previous: Boolean = false, next: Boolean = false, toggle: Boolean = false,
             cycleMode: Boolean = false, audioPlaying: Boolean = true,
             unlocked: Boolean = true): Events {
        var changed = false
        if (previous || next) {
            // Adding tracks keeps the sum non-negative: from 0, previous gives (0 - 1 + 31) % 31 =
            // 30.
            track = (track + (if (previous) -1 else 1) + tracks) % tracks
            animation = 0
            changed = true
        }
        // Playback that ended on its own counts as a stop.
        if (playing && delay == 0 && !audioPlaying) { playing = false; changed = true }
        if (toggle) { playing = !playing; if (playing) animation = 0; changed = true }
        if (cycleMode) mode = (mode + 1) % 3
        if (changed) delay = if (playing) 60 else 0
        var start: Int? = null
        if (delay > 0) { delay--; if (delay == 0 && unlocked) start = track }
        animation = (animation + 1) % 180
        return Events(changed, start)
    }
}
