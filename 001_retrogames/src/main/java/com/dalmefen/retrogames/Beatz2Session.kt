/*
 * Runs one rhythm-game session: a transport state machine chooses the song, mode and play state,
 * and this class turns its events into chart, judge, dance and music resets. Input handlers only
 * gather state: `trigger` bits, `navigation` bits and per-step drum edges. `update` consumes that
 * state in fixed steps, ticks the transport, advances the clock, judges the edges against the
 * active chart and can finalize a rating into `records`. While a frame provider is attached but
 * reports no frame, steps are skipped and drum edges are dropped. Rendering shows the song
 * selector, the scaled 1280x720 source layout or an adapted lane layout.
 */
package com.dalmefen.retrogames

/** Beatz2 song selection, transport and drum judgment session. */
class Beatz2Session(settings: Settings, seed: Int) : BaseGame(GameId.BEATZ2, settings, seed) {
    /**
     * Switches `renderGameplay` between the source layout and `renderAdapted`. It also hides the
     * colour hint text on the selector.
     */
    var sourcePresentation: Boolean = settings.sourcePresentation
    val transport = OriginalBeatz2Transport(settings.beatz2Track, settings.beatz2Mode)
    val dance = OriginalBeatz2Dance(OriginalBeatz2Dance.type(OriginalBeatz2Data.songs[transport.song].dance))
    /**
     * Both charts are rebuilt on every Reset event. `chart` uses `extreme` only when mode is 1, so
     * listen mode (-1) also reads `normal`.
     */
    var normal = OriginalBeatz2Timing.compile(transport.song, false); private set
    var extreme = OriginalBeatz2Timing.compile(transport.song, true); private set
    val chart: OriginalBeatz2Timing.Chart get() = if (transport.mode == 1) extreme else normal
    /**
     * Built from the active chart's notes, so `grades` indexes line up with `chart.notes` in both
     * renderers.
     */
    var judgment = OriginalBeatz2Input(chart.notes); private set
    var clock = 0.0; private set
    /**
     * Increments once for each Reset event.
     */
    var musicRevision = 0; private set
    var musicPlaying = false; private set
    val musicTrack get() = OriginalBeatz2Music.tracks[transport.song]
    val metadata get() = OriginalBeatz2Timing.metadata.getValue(OriginalBeatz2Data.songs[transport.song].stream)
    var loading = false; private set
    var selectionVisible = true; private set
    val usesMenuTouch: Boolean get() = selectionVisible
    /**
     * For example, song 3 in mode 1 gives "retail-v0-song3-mode1-rating".
     */
    val recordsMode get() = key(transport.song, transport.mode)
    /**
     * Passed to `finalizeRating` as the stored best; the default reports 0 for every song and
     * mode.
     */
    var bestRating: (Int, Int) -> Int = { _, _ -> 0 }
    private var nativeAttached = false
    private var frames: (() -> Long?)? = null
    /**
     * `remainder` carries unspent seconds between updates. `trigger` gathers the 0x400 and 0x200
     * request bits until the next step hands them to `transport.tick` and clears them.
     */
    private var remainder = 0.0; private var trigger = 0
    /**
     * `drumEdges` holds mask bits of drums newly pressed since the last step. `drumHeld` keeps a
     * held button from adding edges again.
     */
    private var drumEdges = 0; private val drumHeld = mutableSetOf<Action>()
    /**
     * Seconds left on each pad's highlight; a new press sets it to 0.12 and `update` subtracts dt.
     */
    private val touchFlashes = FloatArray(4)
    // Drum mask bits lit by each of the four touch pads.
    private val touchGroups = intArrayOf(
        0x0004 or 0x2000,
        0x0020 or 0x4000,
        0x00010000 or 0x00020000 or 0x00040000 or 0x00080000,
        0x0001 or 0x0002 or 0x0008 or 0x0010
    )
    /**
     * `focus` indexes the five selector buttons (0..4) and starts on the mode button.
     * `reactionTicks` counts down the steps the reaction image stays visible.
     */
    private var navigation = 0; private var focus = 2; private var reaction = ""; private var reactionTicks = 0
    private var recordsRequested = false
    private var lastSelection = transport.song to transport.mode
    private val records = mutableListOf<Record>()
    /**
     * Reports each song/mode change once; a repeated call without a further change returns null.
     */
    fun takeSelectionChange(): Pair<Int, Int>? {
        val current = transport.song to transport.mode
        return if (current == lastSelection) null else current.also { lastSelection = it }
    }
    /**
     * Returns a copy before clearing, so the caller's list is not emptied afterwards.
     */
    fun drainRecords() = records.toList().also { records.clear() }
    fun consumeRecordsRequest() = recordsRequested.also { recordsRequested = false }
    fun showSelection() { selectionVisible = true; cancelInput() }
    /**
     * In PLAY, sets the 0x400 bit so the next step's tick handles it. In CHANGE_MUSIC, reselects
     * the current song with play false. Other states only show the selector.
     */
    fun finishSong() {
        showSelection()
        when (transport.state) {
            OriginalBeatz2Transport.State.PLAY -> { trigger = trigger or 0x400 }
            OriginalBeatz2Transport.State.CHANGE_MUSIC ->
                applyEvents(transport.select(transport.song, transport.mode, false))
            else -> Unit
        }
    }

    /**
     * During CHANGE_MUSIC, the wanted play state is the inverse of `playAfterChange` and is
     * applied by reselecting. Otherwise it is requested through the 0x400 bit and is taken to be
     * the opposite of being in PLAY.
     */
    private fun togglePlayback() {
        val play = if (transport.state == OriginalBeatz2Transport.State.CHANGE_MUSIC)
            !transport.playAfterChange
        else transport.state != OriginalBeatz2Transport.State.PLAY
        if (transport.state == OriginalBeatz2Transport.State.CHANGE_MUSIC)
            applyEvents(transport.select(transport.song, transport.mode, play))
        else trigger = trigger or 0x400
        selectionVisible = !play
    }

    /**
     * The selector stays visible unless play is requested.
     */
    fun select(song: Int, mode: Int, play: Boolean = false) {
        applyEvents(transport.select(song, mode, play))
        selectionVisible = !play
    }

    /**
     * Reset reads `transport.song` after `select` has changed it, so the dance, charts and judge
     * follow the new song. Clearing `frames` while `nativeAttached` stays true keeps `update`
     * skipping steps until a provider is attached again.
     */
    private fun applyEvents(events: List<OriginalBeatz2Transport.Event>) {
        events.forEach { event -> when (event) {
            is OriginalBeatz2Transport.Event.Reset -> {
                dance.select(OriginalBeatz2Dance.type(OriginalBeatz2Data.songs[transport.song].dance))
                normal = OriginalBeatz2Timing.compile(transport.song, false)
                extreme = OriginalBeatz2Timing.compile(transport.song, true)
                // `chart` reads the current mode, so the new judge uses the new mode's chart.
                judgment = OriginalBeatz2Input(chart.notes); clock = 0.0
                score = 0; reaction = ""; reactionTicks = 0
                musicPlaying = false; musicRevision++; frames = null
                loading = true; drumEdges = 0; drumHeld.clear()
            }
            is OriginalBeatz2Transport.Event.StartMusic -> musicPlaying = true
            is OriginalBeatz2Transport.Event.StopMusic -> musicPlaying = false
        } }
    }

    /** Feeds a controller button into the drum input; returns whether it was taken as a drum hit. */
    fun pressDrum(action: Action): Boolean {
        // Menu input owns the buttons while the selector is shown.
        if (usesMenuTouch) return false
        val mask = drumMask(action)
        if (mask == 0) return false
        // `add` is false for a button already held, so a repeat adds no edge and no flash but
        // still counts as a drum.
        if (drumHeld.add(action)) {
            drumEdges = drumEdges or mask
            // For example, L (0x2000) lights pad 0 and UP (0x10000) lights pad 2.
            repeat(touchGroups.size) { if (mask and touchGroups[it] != 0) touchFlashes[it] = 0.12f }
        }
        return true
    }

    /**
     * Returns true only if the button was held.
     */
    fun releaseDrum(action: Action): Boolean = drumHeld.remove(action)
    val heldDrumMask get() = drumHeld.fold(0) { mask, action -> mask or drumMask(action) }

    /**
     * A pad is lit while its flash lasts or while any held drum maps into its group.
     */
    val touchPadsActive: List<Boolean> get() = touchGroups.indices.map {
        touchFlashes[it] > 0f || heldDrumMask and touchGroups[it] != 0
    }

    /**
     * Song index wraps over 42 songs: previous from 0 gives 41, next from 41 gives 0. The mode
     * button cycles -1→0→1→-1.
     */
    private fun activate() {
        when (focus) {
            0 -> select((transport.song - 1 + 42) % 42, transport.mode)
            1 -> select((transport.song + 1) % 42, transport.mode)
            2 -> select(transport.song, when (transport.mode) { -1 -> 0; 0 -> 1; else -> -1 })
            3 -> togglePlayback()
            4 -> recordsRequested = true
        }
    }

    /**
     * Calls the provider once at once to set `loading`; passing null detaches it and clears
     * `loading`.
     */
    fun followPlaybackFrames(provider: (() -> Long?)?) {
        nativeAttached = provider != null; frames = provider
        loading = provider != null && provider() == null
    }

    /**
     * START and MODE work in any view. Other buttons are drums when the selector is hidden,
     * otherwise menu navigation. UP from focus 0 gives (0+4)%5 = 4.
     */
    override fun press(action: Action) {
        when (action) {
            Action.START -> togglePlayback()
            Action.MODE -> trigger = trigger or 0x200
            else -> if (!usesMenuTouch) pressDrum(action) else when (action) {
                Action.LEFT -> select((transport.song - 1 + 42) % 42, transport.mode)
                Action.RIGHT -> select((transport.song + 1) % 42, transport.mode)
                Action.UP -> focus = (focus + 4) % 5
                Action.DOWN -> focus = (focus + 1) % 5
                Action.A -> activate()
                // The selector can be hidden only while music plays.
                Action.B -> if (musicPlaying) selectionVisible = false
                else -> Unit
            }
        }
    }
    override fun release(action: Action) { releaseDrum(action) }
    /**
     * Clears pending requests and drum state; `clock` and `remainder` are kept.
     */
    override fun cancelInput() {
        trigger = 0; drumEdges = 0; drumHeld.clear(); navigation = 0
        touchFlashes.fill(0f)
    }
    override fun update(dt: Float, input: Input) {
        repeat(touchFlashes.size) { touchFlashes[it] = maxOf(0f, touchFlashes[it] - dt) }
        // For example, with dt 0.04 the loop runs two steps and leaves about 0.0067 s for the next
        // update.
        remainder += dt
        // Fixed 60 Hz steps.
        while (remainder >= 0.016666666666666666) {
            remainder -= 0.016666666666666666
            val frame = frames?.invoke()
            // While loading, a step drops drum edges but keeps `trigger`, so requests wait until
            // frames arrive.
            loading = nativeAttached && (frames == null || frame == null)
            if (loading) { drumEdges = 0; continue }
            // A stick push past ±0.6 sends one of two navigation bits on every step it is held.
            navigation = if (input.stickX < -0.6f) 0x400000 else if (input.stickX > 0.6f) 0x800000 else 0
            applyEvents(transport.tick(trigger, navigation)); trigger = 0
            // A missing frame counts as 0, a frame at or past `loopEnd` is passed as the loop
            // flag, and a missing `rawDelay` becomes 0.
            clock = OriginalBeatz2Judgment.stepTransport(clock, transport.state.sourceId, transport.phase, frame?.toInt() ?: 0, frame != null && frame >= metadata.loopEnd, metadata, OriginalBeatz2Data.songs[transport.song].rawDelay ?: 0)
            // Only PLAY in a judged mode scores hits. Listen mode in PLAY polls an empty-chart
            // judge for its drum sounds only.
            if (transport.state == OriginalBeatz2Transport.State.PLAY && transport.mode != -1)
                judgment.poll(clock, drumEdges).forEach { event -> when (event) {
                    is OriginalBeatz2Input.Event.Sound -> feedback = 500 + event.sound
                    is OriginalBeatz2Input.Event.Reaction -> { reaction = listOf("", "Miss", "Bad", "Good", "Great")[event.grade]; reactionTicks = 24 }
                }}
            else if (transport.state == OriginalBeatz2Transport.State.PLAY)
                OriginalBeatz2Input(emptyList()).poll(clock, drumEdges).filterIsInstance<OriginalBeatz2Input.Event.Sound>()
                    .forEach { feedback = 500 + it.sound }
            // The dance moves while music plays, if the track loops, the frame is unknown or the
            // frame is still before the track's end.
            dance.tick(metadata.bpm, musicPlaying && (musicTrack.loopStart >= 0 || frame == null || frame < musicTrack.frames))
            drumEdges = 0
            if (reactionTicks > 0) reactionTicks--
            if (OriginalBeatz2Judgment.ratingReady(transport.mode, clock, normal.endMarker, extreme.endMarker))
                transport.finalizeRating(judgment.grades, bestRating(transport.song, transport.mode))?.let {
                    score = it.rating; records += Record(recordsMode, it.rating)
                }
        }
    }
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        if (!usesMenuTouch) return
        RhythmPresentation.Selector(width, height).hit(x, y)?.let { focus = it; activate() }
    }
    /**
     * Without a real size, taps are hit-tested against a 360x360 viewport.
     */
    override fun tap(x: Float, y: Float) { tapViewport(x, y, 360f, 360f) }
    override fun render(p: Painter) = renderGameplay(p, 360f, 360f)
    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        p.rect(0f, 0f, width, height, 0xFF000000.toInt())
        if (selectionVisible) {
            val layout = RhythmPresentation.Selector(width, height)
            p.push(layout.left, layout.top, layout.unit)
            // Colours are ARGB ints; `renderLabel` keeps only RGB.
            renderLabel(p, "${transport.song+1} / 42", 180f, 52f, 13f, -0x12ad8)
            // Splits at the first " - " into a title and an optional subtitle line.
            val parts = (OriginalBeatz2Text.names[transport.song]).split(" - ", limit = 2)
            renderLabel(p, parts[0], 180f, 86f, 26f, -0x70817, 260f)
            parts.getOrNull(1)?.let { renderLabel(p, it, 180f, 113f, 16f, -0x317501, 270f) }
            fun button(i: Int, text: String) { val b = layout.buttons[i]; p.rect(b.x, b.y, b.width, b.height, if (focus == i) 0xFFCFEF35.toInt() else 0xFF6032A8.toInt(), 2f); renderLabel(p, text, b.centerX, b.centerY + 7f, 21f, if (focus == i) 0xFF211138.toInt() else -1, b.width - 12f) }
            button(0, "<"); button(1, ">")
            // Mode -1, 0 and 1 map to indexes 0, 1 and 2.
            button(2, listOf("Listen", "Normal", "Extreme")[transport.mode + 1])
            button(3, if (musicPlaying) "Stop" else "Play")
            button(4, "Records")
            if (loading) renderLabel(p, "Loading…", 180f, 320f, 14f, -0x3010cb)
            else if (!sourcePresentation) {
                renderLabel(p, "Green: top / Pink: bottom", 180f, 317f, 11f, -0x70817, 226f)
                renderLabel(p, "Linked: both colors", 180f, 334f, 10f, -0x317501, 180f)
            }
            p.pop()
            return
        }
        if (!sourcePresentation) { renderAdapted(p, width, height); return }
        // 1280x720 design units scaled to the width and centred vertically.
        val unit = width / 1280f
        p.push(0f, (height - 720 * unit) / 2f, unit)
        p.image("beatz2-${dance.texture}", 730f, 54f, 256f, 384f)
        p.image("beatz2-Base_notation", 200f, 445f, 1080f, 130f)
        p.image("beatz2-Hitzone", 279f, 451f, 42f, 118f)
        if (transport.mode != -1) chart.notes.forEachIndexed { index, note ->
            if (judgment.grades[index] != 0) return@forEachIndexed
            val x = OriginalBeatz2Drawing.noteX(note.sample.toInt(), clock, metadata.bpm)
            // x is relative to the centre at 640; `noteY` is measured upward from y = 360.
            if (OriginalBeatz2Drawing.visible(x)) { val glyph = OriginalBeatz2Drawing.glyph(note.type); val y = OriginalBeatz2Drawing.noteY(note.type); p.image("beatz2-${glyph.texture}", 640f + x - glyph.width / 2f, 360 - y - glyph.height / 2f, glyph.width.toFloat(), glyph.height.toFloat()) }
        }
        if (reactionTicks > 0) { val w = when(reaction){"Bad"->88f;"Good"->108f;"Great"->164f;else->98f}; p.image("beatz2-$reaction", 300f - w / 2f, 398f, w, 32f) }
        if (judgment.performance.combo > 1) renderLabel(p, judgment.performance.combo.toString(), 640f, 630f, 44f)
        if (loading) renderLabel(p, "Loading…", 640f, 320f, 24f)
        p.pop()
    }
    private fun renderAdapted(p: Painter, width: Float, height: Float) {
        val g = RhythmPresentation.Lane2(width, height)
        // Height is capped at 32% of the view or 112 units, and width keeps the 256:384 texture
        // ratio.
        val danceH = minOf(height * 0.32f, 112f * g.unit); val danceW = danceH * 256f / 384f
        p.image("beatz2-${dance.texture}", (width - danceW) / 2f, g.centerY - 58f * g.unit - danceH, danceW, danceH)
        RhythmPresentation.touchPads2(p, RhythmPresentation.TouchPads2(width, height), touchPadsActive)
        RhythmPresentation.lane2(p, g)
        if (transport.mode != -1) chart.notes.forEachIndexed { index, note -> if (judgment.grades[index] == 0) {
            val x = OriginalBeatz2Drawing.noteX(note.sample.toInt(), clock, metadata.bpm)
            val px = g.x(x)
            // Skips notes more than one radius off either side of the screen.
            if (OriginalBeatz2Drawing.visible(x) && px in -g.radius..width + g.radius) RhythmPresentation.note2(p, note.type, px, g)
        } }
        if (reactionTicks > 0) { val w=when(reaction){"Bad"->88f;"Good"->108f;"Great"->164f;else->98f}; val scale=.38f*g.unit; p.image("beatz2-$reaction",(width-w*scale)/2f,g.feedbackY-24f*scale,w*scale,32f*scale) }
        if (judgment.performance.combo > 1) OriginalBeatz2Font.draw(p, judgment.performance.combo.toString(), width / 2f, g.centerY + 105f * g.unit, 22f * g.unit, 68f * g.unit)
        if (loading) OriginalBeatz2Font.draw(p, "Loading…", width / 2f, g.feedbackY, 12f * g.unit, 72f * g.unit)
    }
    private fun renderLabel(p: Painter, text: String, x: Float, y: Float, size: Float, color: Int = -1, maxWidth: Float = Float.MAX_VALUE) {
        // Channels are scaled to 0..1, so -1 gives white.
        OriginalBeatz2Font.draw(p, text, x, y, size, maxWidth, (color shr 16 and 0xFF) / 255f, (color shr 8 and 0xFF) / 255f, (color and 0xFF) / 255f)
    }

    data class Record(val mode: String, val rating: Int)

    companion object {
        fun key(song: Int, mode: Int) = "retail-v0-song$song-mode$mode-rating"
        /**
         * Bit groups match `touchGroups`: ZL/L light pad 0, ZR/R pad 1, the d-pad pad 2, and
         * A/B/X/Y pad 3.
         */
        fun drumMask(action: Action) = when (action) {
            Action.A -> 0x0001; Action.B -> 0x0002; Action.X -> 0x0008; Action.Y -> 0x0010
            Action.ZL -> 0x0004; Action.ZR -> 0x0020; Action.L -> 0x2000; Action.R -> 0x4000
            Action.UP -> 0x00010000; Action.DOWN -> 0x00020000; Action.LEFT -> 0x00040000; Action.RIGHT -> 0x00080000
            else -> 0
        }
    }
}
