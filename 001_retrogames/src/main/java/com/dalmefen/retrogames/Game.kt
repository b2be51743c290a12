package com.dalmefen.retrogames

interface Game {
    val id: GameId
    val score: Int
    val over: Boolean
    val status: String

    /** Feedback recorded since the last [drainFeedback] call; zero when there is none. */
    var feedback: Int

    /** Drains [feedback] as a single-event list and resets it to zero. */
    fun drainFeedback(): List<Int> {
        if (feedback == 0) return emptyList()
        val events = listOf(feedback)
        feedback = 0
        return events
    }

    /** Drains [feedback] as sound cues and resets it to zero. */
    fun drainSoundCues(): List<SoundCue> = drainFeedback().map(::SoundCue)

    fun update(dt: Float, input: Input)
    fun press(action: Action)
    /**
     * Default no-op; only games that react to releases override it.
     */
    fun release(action: Action) {}
    fun cancelInput() {}
    fun tap(x: Float, y: Float)
    fun render(p: Painter)

    fun renderGameplay(p: Painter, width: Float, height: Float) {
        // White backdrop for Omok; every other game gets a dark backdrop tiled with stars.
        // The game itself is drawn into a centered, clipped 360x360 canvas.
        val board = minOf(width, height)
        p.rect(0f, 0f, width, height, if (id == GameId.OMOK) 0xFFFFFFFF.toInt() else 0xFF101326.toInt())
        if (id != GameId.OMOK) {
            // The inclusive range draws one extra tile per axis so a partial edge tile is still
            // covered.
            for (y in 0..(height / board).toInt()) {
                for (x in 0..(width / board).toInt()) {
                    p.image("classic-stars", x * board, y * board, board, board)
                }
            }
        }
        // The scale board/360 fits the 360-unit canvas to the shorter side; 1080x1920 gives scale
        // 3 and offset (0, 420).
        p.push((width - board) / 2f, (height - board) / 2f, board / 360f)
        p.clipRect(0f, 0f, 360f, 360f)
        render(p)
        p.pop()
    }
}
