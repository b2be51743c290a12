/*
 * Runs a rhythm-game session that switches between a five-button track selector and a BeatzGame
 * that plays along with OriginalBeatzTransport. press, tap and activate only set one-shot edge
 * flags. update consumes them in fixed 1/60 s steps through transport.tick, then acts on the
 * returned events: a stop saves the song's score as a Record, and a startTrack builds a fresh
 * BeatzGame. The caller polls results through takeSelectionChange, consumeRequest and
 * drainRecords, and each of these returns a value only once.
 */
package com.dalmefen.retrogames

class BeatzSession(settings: Settings, seed: Int) : BaseGame(GameId.BEATZ, settings, seed) {
    private var sourcePresentation = settings.sourcePresentation
    val transport = OriginalBeatzTransport().also { transport ->
        transport.track = settings.rhythmTrack
        // Construction picks mode 2 when difficulty is 2 and mode 1 otherwise, so it never starts
        // in mode 0 ("Listen").
        transport.mode = if (settings.difficulty == 2) 2 else 1
    }
    var song: BeatzGame? = null; private set
    var selectionVisible = true; private set
    /**
     * Indexes the selector buttons 0..4, in the same order used by activate and render.
     */
    private var focus = 3 // Play/Stop button
    /**
     * Holds frame time not yet spent on whole fixed steps.
     */
    private var remainder = 0.0
    /**
     * These edge flags are set by input and are cleared after the next fixed step passes them to
     * the transport.
     */
    private var previousEdge = false
    private var nextEdge = false
    private var toggleEdge = false
    private var modeEdge = false
    /**
     * Bitmask of the non-zero modes used during the current song, with bit (mode - 1) per mode:
     * mode 1 gives 1, mode 2 gives 2, both give 3.
     */
    private var playedModes = 0
    private val records = mutableListOf<Record>()

    enum class Request { SCORES }

    data class Record(val mode: String, val score: Int)

    val usesMenuTouch: Boolean get() = selectionVisible || song == null
    val selectedTrack: OriginalBeatzTrack get() = OriginalBeatzTracks.all[transport.track]
    private var request: Request? = null
    var recordsMode = key(transport.track, 1); private set
    private var lastSelection = transport.track to transport.mode

    fun setSourcePresentation(value: Boolean) { sourcePresentation = value; song?.setSourcePresentation(value) }
    fun takeSelectionChange(): Pair<Int, Int>? {
        val current = transport.track to transport.mode
        if (current == lastSelection) return null
        lastSelection = current
        return current
    }
    fun consumeRequest(): Request? { val value = request; request = null; return value }

    fun drainRecords(): List<Record> { val copy = records.toList(); records.clear(); return copy }

    /**
     * Track 4, modes 3 and looping give "original-v5-track4-mode3-repeat".
     */
    private fun key(track: Int, modes: Int) =
        "original-v5-track$track-mode$modes-${if (settings.rhythmLoop) "repeat" else "once"}"

    private fun saveSong() {
        song?.let { completed ->
            if (playedModes != 0 && completed.songFrame > 0) {
                recordsMode = key(completed.originalTrack!!.index, playedModes)
                records += Record(recordsMode, completed.score)
            }
            score = completed.score
            completed.followPlayback(null)
        }
        song = null
        playedModes = 0
    }

    fun finishSong() {
        // While playing, the toggle edge makes the next tick stop the transport, and that stop
        // triggers saveSong.
        if (transport.playing) toggleEdge = true
        showSelection()
    }

    fun showSelection() { song?.cancelInput(); selectionVisible = true }

    fun pressDrum(action: Action): Boolean = if (usesMenuTouch) false else song?.pressDrum(action) ?: false

    fun releaseDrum(action: Action): Boolean = song?.releaseDrum(action) ?: false

    override fun release(action: Action) { song?.release(action) }

    private fun activate() {
        when (focus) {
            0 -> previousEdge = true
            1 -> nextEdge = true
            2 -> modeEdge = true
            3 -> toggleEdge = true
            4 -> request = Request.SCORES
        }
    }

    override fun press(action: Action) {
        when (action) {
            Action.LEFT -> previousEdge = true
            Action.RIGHT -> nextEdge = true
            Action.L -> modeEdge = true
            Action.R -> toggleEdge = true
            Action.Y -> if (selectionVisible) selectionVisible = false else showSelection()
            // Adding 4 modulo 5 steps back with wraparound, so 0 becomes 4.
            Action.UP -> if (usesMenuTouch) focus = (focus + 4) % 5
            Action.DOWN -> if (usesMenuTouch) focus = (focus + 1) % 5
            Action.A -> if (usesMenuTouch) activate() else song?.press(Action.A)
            Action.B -> when {
                // B hides the selector only when a song exists and the mode is not Listen.
                usesMenuTouch && song != null && transport.mode > 0 -> selectionVisible = false
                !usesMenuTouch -> song?.press(Action.B)
            }
            else -> Unit
        }
    }

    override fun cancelInput() {
        previousEdge = false; nextEdge = false; toggleEdge = false; modeEdge = false
        song?.cancelInput()
    }

    override fun update(dt: Float, input: Input) {
        remainder += dt
        // A 0.04 s frame runs two steps and carries about 0.0067 s forward.
        while (remainder >= 1.0 / 60.0) {
            remainder -= 1.0 / 60.0
            val oldMode = transport.mode
            // The last argument is false only when a song exists and reports over.
            val events = transport.tick(previousEdge, nextEdge, toggleEdge, modeEdge, song?.over != true)
            if (previousEdge || nextEdge) feedback = 301
            if (toggleEdge) feedback = 302
            if (modeEdge) feedback = 303
            // Clearing here makes each press act on exactly one step.
            previousEdge = false; nextEdge = false; toggleEdge = false; modeEdge = false
            // Saving happens before startTrack is handled, so a stopped song is recorded before a
            // new one replaces it.
            if (events.stopped) saveSong()
            if (oldMode != transport.mode) {
                song?.originalMode = transport.mode
                song?.let {
                    // Switching to mode 0 brings the selector back and drops held song input.
                    selectionVisible = transport.mode == 0
                    if (selectionVisible) song?.cancelInput()
                    if (transport.mode > 0) playedModes = playedModes or (1 shl (transport.mode - 1))
                }
            }
            events.startTrack?.let { startedTrack ->
                val cleanSettings = MemoryStorage().also {
                    it.write("settings.rhythmTrack", startedTrack.toString())
                    it.write("settings.difficulty", if (transport.mode == 2) "2" else "1")
                    it.write("settings.rhythmLoop", if (settings.rhythmLoop) "1" else "0")
                    it.write("settings.latency", settings.latency.toString())
                    it.write("settings.sourcePresentation", if (sourcePresentation) "1" else "0")
                }
                song = BeatzGame(GameId.BEATZ, Settings(cleanSettings), 0, true).also {
                    it.originalMode = transport.mode
                    it.followPlaybackFrames { null }
                }
                // The bitmask restarts with only the mode the track began in.
                playedModes = if (transport.mode > 0) 1 shl (transport.mode - 1) else 0
                selectionVisible = false
                focus = 3
            }
            // Return to the selector once the transport has stopped.
            if (!transport.playing) selectionVisible = true
            song?.let {
                it.update(1f / 60f, input)
                score = it.score
                // feedback is overwritten, so only the last value drained in a step survives.
                it.drainFeedback().forEach { feedback = it }
            }
        }
    }

    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        if (!usesMenuTouch) return
        RhythmPresentation.Selector(width, height).hit(x, y)?.let {
            focus = it
            activate()
        }
    }

    override fun tap(x: Float, y: Float) = tapViewport(x, y, 360f, 360f)

    override fun render(p: Painter) {
        if (!usesMenuTouch) { song?.render(p); return }
        p.rect(0f, 0f, 360f, 360f, 0xFF000000.toInt())
        val track = selectedTrack
        // Track index 4 gives "TRACK  5 / 31", because padStart widens single digits to two
        // characters.
        val trackLabel = "TRACK " + (transport.track + 1).toString().padStart(2, ' ') + " / " + 31
        OriginalBeatzFont.draw(p, trackLabel, 180f, 52f, 12f, 200f)
        OriginalBeatzFont.draw(p, track.title, 180f, 86f, 21f, 260f, 0.61206555f, 0.61206555f, 0.02899118f)
        OriginalBeatzFont.draw(p, track.artist, 180f, 112f, 14f, 270f, 0.21763763f, 0.61206555f, 0f)
        val selector = RhythmPresentation.Selector(360f, 360f)
        fun button(index: Int, label: String) { val box = selector.buttons[index]
            p.rect(box.x, box.y, box.width, box.height, if (focus == index) 0xFF535185.toInt() else 0xFF242147.toInt(), 2f)
            OriginalBeatzFont.draw(p, label, box.centerX, box.centerY + 5f, 15f, box.width - 12f) }
        button(0, "<"); button(1, ">")
        // The transport mode, 0..2, picks the label.
        button(2, listOf("Listen", "Normal", "Extreme")[transport.mode])
        button(3, if (transport.playing) "Stop" else "Play")
        button(4, "Records")
        if (transport.delay > 0) OriginalBeatzFont.draw(p, "READY", 180f, 320f, 11f, 100f, 1f, 0.8f, 0.2f)
    }

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        if (!usesMenuTouch) { song?.renderGameplay(p, width, height); return }
        p.rect(0f, 0f, width, height, 0xFF000000.toInt())
        val selector = RhythmPresentation.Selector(width, height)
        // The offset and unit scale map render's 360×360 coordinates into the letterboxed area.
        p.push(selector.left, selector.top, selector.unit)
        // Keep the selector inside its letterbox.
        p.clipRect(0f, 0f, 360f, 360f)
        render(p)
        p.pop()
    }
}
