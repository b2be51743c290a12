/*
 * Runs a song-player state machine one tick at a time. tick reads trigger and held bit masks,
 * moves between TITLE, STOP, PLAY and CHANGE_MUSIC, and returns the Reset, StartMusic and
 * StopMusic events the caller must act on. Every song or mode change passes through CHANGE_MUSIC,
 * which then enters PLAY or STOP according to playAfterChange. Entering PLAY arms a start
 * countdown and a pending rating that finalizeRating consumes.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

/** Route, hold timing, and rating transitions for the song transport. */
class OriginalBeatz2Transport(
    initialSong: Int = 0, initialMode: Int = 0, initialState: State = State.STOP,
    val songCount: Int = OriginalBeatz2Data.songs.size,
    private val isUnlocked: (Int) -> Boolean = { true },
    private val startFrames: (Int) -> Int = { song ->
        val row = OriginalBeatz2Data.songs[song]
        sourceStartCountdown(row.rawDelay ?: 0, OriginalBeatz2Timing.metadata.getValue(row.stream).bpm)
    },
) {
    enum class State(val sourceId: Int) { TITLE(0), PLAY(1), STOP(2), CHANGE_MUSIC(3) }

    @get:JvmName("getState") var state = initialState; private set
    @get:JvmName("getPhase") var phase = 0; private set
    @get:JvmName("getSong") var song = initialSong; private set
    @get:JvmName("getMode") var mode = initialMode; private set
    @get:JvmName("getCountdown") var countdown = 0; private set
    // Signed hold length: negative while PREVIOUS_HELD is held, positive while NEXT_HELD is held,
    // zero when neither is.
    @get:JvmName("getHoldCount") var holdCount = 0; private set
    @get:JvmName("getRatingPending") var ratingPending = false; private set
    @get:JvmName("getPlayAfterChange") var playAfterChange = false; private set
    // Set by change so that tick skips its phase increment, which lets a new state start counting
    // from phase 0.
    private var changed = false
    init { require(songCount > 0 && initialSong in 0 until songCount && initialMode in -1..1) }

    sealed interface Event {
        data class Reset(val song: Int, val mode: Int) : Event
        data class StartMusic(val song: Int) : Event
        data object StopMusic : Event
    }

    private fun change(next: State, out: MutableList<Event>) {
        state = next; phase = 0; changed = true
        when (next) {
            State.TITLE -> out += Event.Reset(song, -1)
            State.CHANGE_MUSIC -> out += Event.Reset(song, mode)
            State.PLAY -> {
                if (isUnlocked(song)) {
                    // The countdown is only re-armed for unlocked songs. A zero or negative value
                    // starts the music at once; delay 0 gives -1, for example.
                    countdown = startFrames(song)
                    if (countdown <= 0) out += Event.StartMusic(song)
                }
                ratingPending = true
            }
            State.STOP -> Unit
        }
    }
    private fun requestChange(out: MutableList<Event>, play: Boolean) {
        if (state == State.CHANGE_MUSIC) return
        out += Event.StopMusic; ratingPending = false
        change(State.CHANGE_MUSIC, out); playAfterChange = play
    }
    private fun navigate(heldMask: Int, out: MutableList<Event>) {
        holdCount = when {
            // Reversing direction restarts the count at -1 or 1 rather than counting through zero.
            heldMask and PREVIOUS_HELD != 0 -> if (holdCount - 1 < 0) holdCount - 1 else -1
            heldMask and NEXT_HELD != 0 -> if (holdCount >= 0) holdCount + 1 else 1
            else -> 0
        }
        val threshold = if (state == State.PLAY && mode != -1) 2 else 1
        val held = abs(holdCount)
        // After the first step, holding repeats every 5 ticks once past the delay.
        val remaining = held - (threshold or 0x14)
        if (held != threshold && (remaining < 0 || remaining % 5 != 0)) return
        val old = song
        // Wraps both ways: with 5 songs, previous from 0 gives 4. With a single song the index
        // stays the same, so no change is requested.
        song = if (holdCount < 0) (songCount + song - 1) % songCount else (song + 1) % songCount
        if (song != old) requestChange(out, state == State.PLAY)
    }
    private fun cycleMode(out: MutableList<Event>) {
        // Cycles 0 → 1 → -1 → 0.
        mode = if (mode + 1 == 2) -1 else mode + 1
        requestChange(out, state == State.PLAY)
    }
    fun tick(triggerMask: Int = 0, heldMask: Int = 0): List<Event> {
        changed = false
        val out = ArrayList<Event>()
        when (state) {
            State.TITLE -> if (phase >= 0x79) { change(State.STOP, out); out += Event.Reset(song, -1) }
            // Because phase only grows on ticks without a transition, this fires on the third tick
            // after CHANGE_MUSIC was entered. A locked song falls back to STOP.
            State.CHANGE_MUSIC -> if (phase >= 2) change(
                if (playAfterChange && isUnlocked(song)) State.PLAY else State.STOP, out)
            State.PLAY -> {
                // The countdown decrements only while the result stays non-negative, so a
                // countdown of 29 starts the music 29 ticks after PLAY is entered.
                val next = countdown - 1; if (next >= 0) {
                    countdown = next; if (next == 0) out += Event.StartMusic(song)
                }
                if (triggerMask and PLAY_STOP_TRIGGER != 0) {
                    change(State.STOP, out); out += Event.StopMusic
                } else {
                    navigate(heldMask, out)
                    if (triggerMask and MODE_TRIGGER != 0) cycleMode(out)
                }
            }
            State.STOP -> if (triggerMask and PLAY_STOP_TRIGGER != 0) requestChange(out, true) else {
                navigate(heldMask, out)
                if (triggerMask and MODE_TRIGGER != 0) cycleMode(out)
            }
        }
        if (!changed) phase += 1
        return out
    }
    // Unlike requestChange, this always emits StopMusic and restarts CHANGE_MUSIC, even if a
    // change is already in progress.
    fun select(selectedSong: Int, selectedMode: Int, play: Boolean): List<Event> {
        require(selectedSong in 0 until songCount && selectedMode in -1..1)
        song = selectedSong; mode = selectedMode
        return buildList {
            this += Event.StopMusic; ratingPending = false
            change(State.CHANGE_MUSIC, this); playAfterChange = play
        }
    }
    data class RatingResult(val rating: Int, val improved: Boolean, val best: Int)
    fun finalizeRating(grades: IntArray, previousBest: Int): RatingResult? {
        /**
         * Gives a result at most once per entry into PLAY, and never in mode -1.
         */
        if (!ratingPending || mode == -1) return null
        val rating = sourceRating(grades)
        ratingPending = false
        return RatingResult(rating, rating > previousBest, maxOf(rating, previousBest))
    }
    /** Runs a single navigation pass outside of [tick]. */
    internal fun navigationPoll(heldMask: Int): List<Event> = ArrayList<Event>().also { out -> navigate(heldMask, out) }
    companion object {
        const val PREVIOUS_HELD = 0x400000; const val NEXT_HELD = 0x800000
        const val PLAY_STOP_TRIGGER = 0x400; const val MODE_TRIGGER = 0x200
        fun sourceStartCountdown(delay: Int, bpm: Float): Int {
            // Delay 480 at 120 bpm gives 0.5 s, which is 30 frames; rounding half away from zero
            // keeps 30, and subtracting 1 gives 29.
            val seconds = (delay / 480.0) * 60.0 / bpm
            val frame = (seconds * 60.0).toFloat()
            return (frame + if (frame >= 0f) .5f else -.5f).toInt() - 1
        }
        fun sourceRating(grades: IntArray): Int {
            var rating = 4
            // Keeps the lowest grade, capped at 4. An empty array rates 4; [3, 4, 2] gives 2,
            // which maps to 0.
            for (grade in grades) if (grade < rating) rating = grade
            return when (rating) {
                1, 2 -> 0 // Grades 1 and 2 both rate as 0.
                else -> rating
            }
        }
    }
}
