package com.dalmefen.retrogames

/**
 * The +30 score popups: each [State] counts down while its [Pane] floats upward.
 */
object RecoveredLandingPickups {
    /** Countdown and the pane slot it drives, or -1 when idle. */
    data class State(
        var remaining: Int = 0,
        var slot: Int = -1,
    )

    /** A popup pane; bit 0 of [flags] marks it visible. */
    data class Pane(
        var flags: Int = 0,
        var x: Float = 0f,
        var y: Float = 0f,
        var z: Float = 0f,
    ) {
        val visible: Boolean get() = flags and 0x01 != 0
    }

    /** Out-of-range slots fall back to the first pane. */
    fun paneIndex(slot: Int): Int = if (slot in 0..9) slot else 0

    /**
     * Advances one frame: hides the pane and frees the slot once the countdown runs out,
     * otherwise shows the pane, floats it up and counts down.
     */
    fun update(state: State, pane: Pane?, x: Float, y: Float) {
        if (state.slot == -1) return
        if (state.remaining < 1) {
            // Clearing bit 0 hides the pane and frees the slot on the update after the last shown
            // frame. The mask also drops any flag bits above bit 7.
            pane?.flags = pane!!.flags and 0xFE
            state.slot = -1
            return
        }
        if (pane == null) return
        pane.flags = pane.flags or 0x11
        pane.x = x
        // The first argument counts frames since collect, from 0 on the first shown frame up to
        // 59.
        pane.y = RecoveredRaidersMath.fused((60 - state.remaining).toFloat(), 1.5f, y)
        pane.z = 0f
        state.remaining--
    }

    /** Ten panes handed out in turn, each grab cycling to the next slot. */
    class Pool(initialNextSlot: Int = 0) {
        val panes: List<Pane> = List(10) { Pane() }

        var nextSlot: Int = initialNextSlot
            private set

        init {
            require(initialNextSlot in 0..9)
        }

        fun collect(state: State) {
            state.remaining = 60
            state.slot = nextSlot
            // Slots wrap from 9 to 0, so an eleventh pickup reuses a pane that may still be
            // showing.
            nextSlot = (nextSlot + 1) % 10
        }

        fun tick(state: State, x: Float, y: Float) {
            update(state, panes[paneIndex(state.slot)], x, y)
        }

        /** Draws every visible pane as a "+30" label. */
        fun render(p: Painter) {
            for (pane in panes) {
                if (!pane.visible) continue
                // Pane y is subtracted, so a larger y draws higher on screen. At x = 0, y = 0 the
                // label lands at (145, 125.1875).
                OriginalRaidersFont.draw(
                    p,
                    "+30",
                    (640f + pane.x - 60f) / 4f,
                    (480f - pane.y + 20.75f) / 4f,
                    12.5f,
                )
            }
        }
    }
}
