/*
 * A rhythm game that either plays a built-in 64-note practice chart timed in seconds or, for a
 * selected source track, follows that track's chart in audio samples. Each update moves a song
 * clock forward, then either marks overdue practice notes as missed or runs fixed 60 Hz ticks.
 * Those ticks consume queued drum and touch edges, judge notes, advance the chart cursors and feed
 * the spectrum. originalMode picks which of two parallel queue, cursor and score-prefix entries is
 * active, and the end of each update decides whether the track is complete.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

/**
 * When transportDriven is true, a non-looping source track completes at the end of the audio
 * frames rather than at the chart boundary sample.
 */
class BeatzGame(
    id: GameId,
    settings: Settings,
    seed: Int,
    private val transportDriven: Boolean = false,
) : BaseGame(id, settings, seed) {
    // sourcePresentation=false draws touch targets and the font HUD for the
    // source-backed Original Beatz lane.
    private var sourcePresentation = settings.sourcePresentation

    fun setSourcePresentation(value: Boolean) {
        sourcePresentation = value
    }

    /**
     * A source track is looked up only for GameId.BEATZ; every other id plays the practice chart.
     */
    val originalTrack: OriginalBeatzTrack? =
        if (id == GameId.BEATZ) OriginalBeatzTracks.all[settings.rhythmTrack] else null
    /**
     * Null unless settings.rhythmLoop is set; a non-null value makes the cursors loop and stops
     * the track from ever completing on its own.
     */
    val audioLoopStartFrame =
        originalTrack?.audioLoopStartSample?.takeIf { settings.rhythmLoop }
    val bpm = originalTrack?.bpm ?: 140f
    val musicAsset = originalTrack?.asset ?: "practice140.wav"
    /**
     * Mode 0 is listen-only: presses are refused and only the performers and LISTEN are drawn. The
     * setter throws IllegalArgumentException for values outside 0..2.
     */
    var originalMode: Int = if (settings.difficulty == 2) 2 else 1
        set(value) {
            require(value in 0..2)
            field = value
        }
    data class Note(
        val time: Float,
        val type: Int,
        var judged: Boolean = false,
        var firstHit: Float = -10f,
        var firstType: Int = -1,
        val originalSample: Float? = null,
        var originalState: Int = 0,
        override val sourceIndex: Int = -1,
        override var progress: Float = 0f,
    ) : OriginalBeatzCursor.Note {
        /**
         * Only valid for notes built by the cursors; practice notes have no originalSample, so
         * reading this on them throws.
         */
        override val sample: Float get() = originalSample!!
        override var state: Int
            get() = originalState
            set(value) {
                // Any non-zero state also marks the note judged, so cursor-driven state changes
                // keep both flags consistent.
                originalState = value
                judged = value != 0
            }
    }

    // One evaluated queue per Beatz mode. Mode changes are therefore a lookup,
    // not a re-expansion/re-sort of the source chart.
    private val originalQueues = originalTrack?.let {
        listOf(
            OriginalBeatzQueue(it, false),
            OriginalBeatzQueue(it, true),
        )
    }
    /**
     * One score prefix per queue, computed from its entry samples up to the track's
     * scoreEndSample; scoreDelta uses it to size each note's points.
     */
    private val scorePrefixes = originalTrack?.let { track ->
        originalQueues!!.map { queue ->
            OriginalBeatzRules.scorePrefix(
                queue.entries.map { it.sample },
                track.scoreEndSample,
            )
        }
    }
    /**
     * Cursor index 1 is built with the flag set and index 0 without it, matching the queue order
     * above, and each is primed at sample 0.
     */
    private val originalCursors = originalTrack?.let { track ->
        List(2) { choice ->
            OriginalBeatzCursor(
                track,
                choice == 1,
                audioLoopStartFrame != null,
            ) { index, entry ->
                Note(
                    time = entry.sample / track.sampleRate,
                    type = entry.type,
                    originalSample = entry.sample,
                    sourceIndex = index,
                )
            }.also { it.update(0) }
        }
    }
    /**
     * Mode 1 maps to index 0 and mode 2 to index 1; mode 0 is coerced to index 0, so listen mode
     * still reads the first cursor's notes.
     */
    private val originalQueue get() = originalQueues?.get((originalMode - 1).coerceAtLeast(0))
    private val scorePrefix: Int
        get() = scorePrefixes?.get((originalMode - 1).coerceAtLeast(0)) ?: -1
    private val originalCursor get() = originalCursors?.get((originalMode - 1).coerceAtLeast(0))

    // Practice chart used when no source track is selected.
    private val practiceNotes = if (originalTrack == null) List(64) { i ->
        Note(
            240f / bpm + i * 60f / bpm / if (settings.difficulty == 2) 2 else 1,
            if (i % 11 == 10) 2 else if (i % 4 == 2) 1 else 0,
        )
    } else {
        emptyList()
    }
    val notes: List<Note> get() = originalCursor?.notes ?: practiceNotes
    var songTime = 0f
        private set
    var combo = 0; private set
    private var playbackClock: (() -> Float?)? = null
    private var playbackFrameClock: (() -> Long?)? = null
    private var nativeFrame: Long? = null
    var beatPulse = false; private set
    private var lastBeat = -1
    private var grade = "READY"; private var gradeTime = 0f
    internal val originalInput = OriginalBeatzInput()
    /**
     * Bit mask of drum and touch presses since the last 60 Hz tick; each tick takes and clears it,
     * so an edge is delivered once.
     */
    private var queuedDrumEdges = 0
    private val heldDrums = mutableSetOf<Action>()
    private val heldTouch = mutableSetOf<Action>()
    /**
     * Leftover time below one 1/60 s tick, carried to the next update.
     */
    private var originalTickRemainder = 0.0
    val originalPresentation = OriginalBeatzPresentation()
    val originalSpectrum = OriginalBeatzSpectrum()
    private var spectrumInput: ((Long) -> FloatArray)? = null
    private val silentSpectrum = FloatArray(16)
    // A seconds clock from playback; clears any frame clock.
    fun followPlayback(clock: (() -> Float?)?) {
        playbackClock = clock
        playbackFrameClock = null
        nativeFrame = null
    }

    /**
     * Installing a frame clock keeps the last native frame, so the song position cannot jump back
     * when the clock source is switched.
     */
    fun followPlaybackFrames(clock: (() -> Long?)?) {
        playbackFrameClock = clock
        playbackClock = null
        if (clock == null) nativeFrame = null
    }

    private fun advanceClock(dt: Float) {
        val frameClock = playbackFrameClock
        if (frameClock != null) {
            val latest = frameClock.invoke()
            // Missing or negative frames are ignored, and the frame never
            // moves backwards.
            if (latest != null && latest >= 0L) {
                // songFrame is either the last native frame or songTime converted to frames, so a
                // frame clock that reports an earlier position never rewinds the song.
                nativeFrame = maxOf(songFrame, latest)
                songTime = (nativeFrame!!.toDouble() / (originalTrack?.sampleRate ?: 44100)).toFloat()
            }
            return
        }
        val clock = playbackClock
        if (clock == null) {
            // With no playback clock, time advances by the caller's dt alone.
            songTime += dt
        } else {
            // Missing, non-finite or negative positions are ignored.
            val position = clock.invoke()
            if (position != null && position.isFinite() && position >= 0f) {
                // Never rewind the song time.
                songTime = maxOf(songTime, position)
            }
        }
    }

    fun followSpectrum(input: ((Long) -> FloatArray)?) { spectrumInput = input }
    val originalHeldScale get() = originalInput.heldScale
    /**
     * Without a native frame this is derived from songTime, e.g. 2.0 s at 44100 Hz gives frame
     * 88200.
     */
    val songFrame: Long
        get() = nativeFrame ?: ((songTime.toDouble() * (originalTrack?.sampleRate ?: 44100)).toLong())

    internal fun originalRawSample(): Int {
        val track = originalTrack!!
        // Each latency step adds 25 ms; latency 4 adds 0.1 s, i.e. 4410 frames at 44100 Hz. The
        // shifted frame is then mapped onto the chart by sourceFrame, which takes the track's
        // frame count and the loop start.
        val offset = settings.latency * 0.025f
        val frame = nativeFrame?.let { it + (offset * track.sampleRate).toInt() }
            ?: ((songTime + offset) * track.sampleRate).toLong()
        return OriginalBeatzTimeline.sourceFrame(
            frame,
            track.frames,
            audioLoopStartFrame,
        )
    }

    /** Ends the track early and records the final score. */
    fun finish() {
        // Guarded by over, so calling it again never overwrites the final status.
        if (!over) {
            over = true
            status = "Track finished · $score points"
            if (originalTrack == null) feedback = 2
        }
    }

    private fun originalPoints(state: Int): Int =
        OriginalBeatzRules.scoreDelta(originalQueue!!.entries.size, scorePrefix, state)

    private fun addOriginalPoints(delta: Int) {
        // Every score change goes through clampScore, including the negative delta of a miss.
        score = OriginalBeatzRules.clampScore(score + delta)
    }

    private fun updateOriginal(dt: Float, input: Input) {
        originalTickRemainder += dt
        // Runs fixed 60 Hz ticks for the elapsed time.
        while (originalTickRemainder >= 1.0 / 60.0) {
        originalTickRemainder -= 1.0 / 60.0
        val pressed = queuedDrumEdges
        queuedDrumEdges = 0
        val drums = heldDrums.fold(0) { mask, action -> mask or OriginalBeatzInput.drumMask(action) }
        // Touch held bits combine held screen touches with the actions currently held in the
        // frame's input.
        val touches = (heldTouch + input.held).fold(0) { mask, action ->
            mask or OriginalBeatzInput.touchMask(action)
        }
        val rawSample = originalRawSample()
        // Sample distance that accounts for the chart loop length, so notes near the loop seam are
        // measured across it.
        fun error(note: Note): Float = abs(
            OriginalBeatzRules.error(
                note.originalSample!!,
                rawSample,
                originalTrack!!.run { chartBoundarySample - chartLoopStartSample },
            ),
        )
        originalInput.poll(
            originalMode,
            pressed,
            drums or touches,
            {
                // The candidate is the nearest unjudged note, and only if it lies within 6000
                // samples; otherwise poll sees no note.
                notes.asSequence()
                    .filter { !it.judged }
                    .minByOrNull(::error)
                    ?.let { next ->
                        error(next).takeIf { it < 6_000f }?.let { next }
                    }
            },
            { it.type },
            { feedback = it },
            { note, correct -> judgeOriginal(note, correct, rawSample) },
        ) {
            // When a half hit is upgraded to a both hit, only the difference between state-3 and
            // state-2 points is added, since state-2 points were already scored.
            if (originalPresentation.upgradeLatest()) {
                addOriginalPoints(originalPoints(3) - originalPoints(2))
                grade = "BOTH!"
                gradeTime = 0.6f
            }
        }
        // Both cursors advance every tick so the inactive mode stays aligned, but a passed note
        // only costs points and combo when its cursor belongs to the active mode.
        originalCursors!!.forEachIndexed { choice, cursor ->
            cursor.update(rawSample) {
                if (originalMode == choice + 1) {
                    addOriginalPoints(originalPoints(1))
                    combo = 0
                    grade = "MISS"
                    gradeTime = 0.5f
                }
            }
        }
        originalPresentation.tick()
        // Silent bands stand in until spectrum frames are available.
        val spectrum = spectrumInput?.invoke(songFrame) ?: silentSpectrum
        originalSpectrum.tick(spectrum)
        }
    }

    private fun judgeOriginal(note: Note, correct: Boolean, rawSample: Int): Unit {
        note.judged = true
        val error = abs(
            OriginalBeatzRules.error(
                note.originalSample!!,
                rawSample,
                originalTrack!!.run { chartBoundarySample - chartLoopStartSample },
            ),
        )
        // Timing tiers below 4 count as a miss even though the note was hit, scoring state 1 like
        // a note that passed.
        if (OriginalBeatzRules.timingTier(error) < 4) {
            note.originalState = 1
            addOriginalPoints(originalPoints(1))
            combo = 0
            grade = "MISS"
            gradeTime = 0.5f
            return
        }
        // State 3 means the correct input and state 2 a half match; the score delta depends on
        // that state.
        note.originalState = if (correct) 3 else 2
        addOriginalPoints(originalPoints(note.originalState))
        // The reaction is placed at the note's current lane progress so it appears where the note
        // was hit.
        originalPresentation.launch(note.type, correct, originalCursor!!.progress(note.originalSample!!, rawSample))
        combo++; grade = if (correct) "PERFECT" else "HALF"; gradeTime = 0.6f
    }

    /** Queues a drum edge; returns false when there is no source track, the
     *  lane is stopped, the game is over or the action has no drum bit. */
    fun pressDrum(action: Action): Boolean {
        val mask = OriginalBeatzInput.drumMask(action)
        if (originalTrack == null || originalMode == 0 || over || mask == 0) return false
        // The drum stays held until releaseDrum; the edge bit is consumed by the next tick.
        heldDrums += action
        queuedDrumEdges = queuedDrumEdges or mask
        return true
    }

    /** Releases a held drum; returns whether it was held. */
    fun releaseDrum(action: Action): Boolean =
        heldDrums.remove(action)

    override fun release(action: Action) {
        // Only touches are released here; held drums are cleared by releaseDrum or cancelInput.
        heldTouch -= action
    }

    /** Drops queued edges and all held drums and touches. */
    override fun cancelInput() {
        queuedDrumEdges = 0
        heldDrums.clear()
        heldTouch.clear()
    }

    override fun update(dt: Float, input: Input) {
        if (over) return
        advanceClock(dt)
        gradeTime -= dt
        // beatPulse is true only on the update where the whole beat number changes; at 140 BPM,
        // songTime 1.0 s is beat 2.
        val beat = (songTime * bpm / 60f).toInt(); beatPulse = beat != lastBeat; lastBeat = beat
        val window = if (settings.difficulty == 0) 0.20f else 0.14f
        if (originalTrack != null) {
            updateOriginal(dt, input)
        } else {
            // A practice note is missed once the latency-shifted time is more than the window past
            // it.
            notes.filter { !it.judged && songTime + settings.latency * 0.025f - it.time > window }.forEach {
                it.judged = true; combo = 0; grade = "MISS"; gradeTime = 0.5f; feedback = 3
            }
        }
        status = "$bpm BPM · combo $combo"
        // A looping track never completes on its own; otherwise the transport
        // end or the chart boundary finishes it.
        val track = originalTrack
        // Looping source tracks never complete here; only finish ends them.
        val complete = if (track != null) {
            audioLoopStartFrame == null &&
                songFrame >= (if (transportDriven) track.frames else track.chartBoundarySample)
        } else {
            // The practice chart always has 64 notes, so last() has an element; the track ends one
            // second after its final note.
            songTime > notes.last().time + 1f
        }
        if (complete) {
            over = true
            status = "Track complete · $score points"
            if (originalTrack == null) feedback = 2
        }
    }

    override fun press(action: Action) {
        // A and L are the left side (type 0), B and R the right side (type 1); other actions are
        // ignored.
        val type = when(action) { Action.A, Action.L -> 0; Action.B, Action.R -> 1; else -> return }
        if (over) return
        // With a source track, touches only queue edges for the 60 Hz poll.
        if (originalTrack != null) {
            if (originalMode > 0) {
                heldTouch += action
                queuedDrumEdges = queuedDrumEdges or OriginalBeatzInput.touchMask(action)
            }
            return
        }
        // A zero-length clock advance pulls the latest playback position before judging, without
        // adding time when no clock is set.
        advanceClock(0f); val t = songTime + settings.latency * 0.025f
        // Type 2 notes accept either side, so they compete with same-side notes for the nearest
        // match.
        val n = notes.filter { !it.judged && (it.type == type || it.type == 2) }.minByOrNull { abs(it.time - t) } ?: return
        val err = abs(n.time - t); val window = if (settings.difficulty == 0) 0.20f else 0.14f
        if (err > window || (n.type != 2 && n.type != type)) { combo = 0; grade = "MISS"; gradeTime = 0.35f; return }
        // The first hit on a both note only records its time and side; the note stays unjudged
        // until the other side arrives.
        if (n.type == 2 && n.firstHit < 0f) { n.firstHit = t; n.firstType = type; grade = "BOTH!"; return }
        // The second hit must come from the other side within 0.10 s, otherwise it is ignored and
        // the first hit stands.
        if (n.type == 2 && (abs(t - n.firstHit) > 0.10f || n.firstType == type)) return
        // E.g. a 0.05 s error raising combo to 12 scores 300 + 120 = 420; the combo bonus stops
        // growing at 50.
        n.judged = true; combo++; score += (if (err < 0.065) 300 else 100) + min(combo, 50) * 10
        feedback = if (type == 1) 4 else 1; grade = if (err < 0.065) "PERFECT" else "GOOD"; gradeTime = 0.6f
    }
    /**
     * Taps on the left half of the 360-unit width act as A, all others as B.
     */
    override fun tap(x: Float, y: Float) = press(if (x < 180f) Action.A else Action.B)

    override fun render(p: Painter) {
        if (originalTrack != null) return renderOriginal(p)
        background(p)
        p.text("$bpm BPM", 180f, 38f, 15f, 0xFF9DA8C4.toInt(), true)
        p.text(combo.toString().padStart(3, '0'), 180f, 99f, 48f, id.accent, true)
        p.text("COMBO", 180f, 122f, 12f, 0xFF9DA8C4.toInt(), true)
        p.rect(15f, 152f, 330f, 67f, 0xFF202641.toInt(), 12f)
        p.circle(66f, 185f, 24f, 0xFFF6F2E9.toInt()); p.circle(66f, 185f, 20f, 0xFF101326.toInt())
        // Notes sharing a time are drawn as one chord, shown as AB when it contains both sides.
        notes.filter { !it.judged }.groupBy { it.time }.forEach { (time, chord) ->
            val t = if (chord.any { it.type == 0 } && chord.any { it.type == 1 }) 2 else chord.first().type
            // Notes scroll at 140 units per second toward the hit circle at x = 66 and are drawn
            // only while between 12 and 350.
            val x = 66f + (time - songTime) * 140f
            if (x in 12f..350f) { p.circle(x, 185f, if (t == 2) 20f else 15f, if (t == 1) 0xFF71DBEA.toInt() else 0xFFFF7FA7.toInt()); p.text(when(t){0->"A";2->"AB";else->"B"}, x, 191f, 13f, 0xFF101326.toInt(), true) }
        }
        if (gradeTime > 0f) p.text(grade, 180f, 253f, 23f, 0xFFFFCD76.toInt(), true)
        // Every jellyfish bobs once per beat; combo modulo 6 decides how many of the five are
        // drawn as zapfish.
        repeat(5) { i -> val lift = abs(sin(songTime * bpm / 60f * PI)).toFloat() * 12f; sprite(p, if (i < combo % 6) "zapfish" else "jellyfish", 52f + i * 64f, 308f - lift, 28f) }
        p.text("PRACTICE TRACK", 180f, 348f, 10f, 0xFF9DA8C4.toInt(), true)
    }

    /** Draws the source lane into the given area; without a source track the
     *  base gameplay rendering is used. */
    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        // With a source track, an empty area draws nothing.
        if (originalTrack == null) return super.renderGameplay(p, width, height)
        // Nothing is drawn into an empty area.
        if (width > 0f && height > 0f) renderOriginal(p, width, height)
    }

    private fun renderOriginal(
        p: Painter,
        width: Float = 360f,
        height: Float = 360f,
    ) {
        p.rect(0f, 0f, width, height, 0xFF000000.toInt())
        // Scale relative to the 360-unit source square.
        val u = min(width, height) / 360f
        if (originalMode == 0) {
            renderPerformers(p, width, height)
            if (!sourcePresentation) {
                OriginalBeatzFont.draw(p, "LISTEN", width * 0.5f, height * 0.75f, 15f * u, 180f * u)
            }
            return
        }
        if (sourcePresentation) {
            p.text(score.toString().padStart(7, '0'), width * 0.5f, height * 0.84f, 42f * u, 0xFFF6F2E9.toInt(), true)
            p.text("SCORE", width * 0.5f, height * 0.90f, 12f * u, 0xFF9DA8C4.toInt(), true)
        } else {
            OriginalBeatzFont.draw(
                p,
                score.toString().padStart(7, '0'),
                width * 0.5f,
                height * 0.88f,
                26f * u,
                220f * u,
            )
            // A side lights when its touch is held or any held drum's mask overlaps that side's
            // bit set.
            val left = Action.A in heldTouch || Action.L in heldTouch ||
                heldDrums.any { OriginalBeatzInput.drumMask(it) and 0x000f2000 != 0 }
            val right = Action.B in heldTouch || Action.R in heldTouch ||
                heldDrums.any { OriginalBeatzInput.drumMask(it) and 0x0000401b != 0 }
            RhythmPresentation.touchTargets1(p, width, height, left, right)
        }
        val screen = OriginalBeatzLane.Projection(width, height, !sourcePresentation)
        screen.drawLane(p, originalMode, originalHeldScale)
        // One raw sample is taken per frame, so all notes are placed against the same instant.
        val raw = originalRawSample()
        notes.forEach { note ->
            val pos = originalCursor!!.progress(note.originalSample!!, raw)
            // note returns null for notes that should not be drawn at their state or position.
            OriginalBeatzLane.note(note.originalState, note.type, pos)?.let { screen.draw(p, it) }
        }
        originalPresentation.reactions.forEach {
            screen.draw(p, OriginalBeatzLane.reaction(it.type, it.filled, it.x, it.y))
        }
        if (gradeTime > 0f) {
            if (sourcePresentation) {
                p.text(grade, width * 0.5f, height * 0.7027778f, 23f * u, 0xFFFFCD76.toInt(), true)
            } else {
                OriginalBeatzFont.draw(p, grade, width * 0.5f, height * 0.79f, 16f * u, 220f * u, 1f, 0.80f, 0.47f)
            }
        }
        renderPerformers(p, width, height)
    }

    private fun renderPerformers(p: Painter, width: Float, height: Float) {
        // Performers are drawn last so they sit above the lane, notes and grade text.
        originalSpectrum.draw(p, width, height, score, originalMode)
    }
}
