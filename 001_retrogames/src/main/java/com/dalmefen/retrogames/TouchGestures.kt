package com.dalmefen.retrogames

class TouchGestures(
    private val press: (Action) -> Unit,
    private val release: (Action) -> Unit,
) {
    private var downAt: Double? = null
    private var pendingTap: Double? = null
    private var held: Action? = null
    private var secondTap = false
    private var immediate = false

    fun down(time: Double, action: Action? = null) {
        if (downAt != null) return
        update(time)
        downAt = time
        immediate = action != null
        // A gesture press within DOUBLE_TAP of the last unresolved tap's release is a second tap; holding
        // it long-presses B, and releasing it early taps B.
        secondTap = action == null && pendingTap?.let { time - it <= DOUBLE_TAP } == true
        if (secondTap) pendingTap = null
        else if (action != null && pendingTap != null) { pendingTap = null; tap(Action.A) }
        if (action != null) { held = action; press(action) }
    }

    fun update(time: Double) {
        val start = downAt
        // Gesture downs (no explicit action) become holds after LONG_PRESS seconds.
        if (start != null && !immediate && held == null && time - start >= LONG_PRESS) {
            held = if (secondTap) Action.B else Action.A
            press(held!!)
        }
        // A pending tap resolves as a single tap once the double-tap window has passed
        if (pendingTap?.let { time - it > DOUBLE_TAP } == true) {
            pendingTap = null; tap(Action.A)
        }
    }

    fun up(time: Double) {
        if (downAt == null) return
        update(time)
        val action = held
        when {
            action != null -> release(action)
            secondTap -> tap(Action.B)
            else -> pendingTap = time
        }
        downAt = null; held = null; secondTap = false; immediate = false
    }

    private fun tap(action: Action) {
        press(action); release(action)
    }

    fun cancel() {
        held?.let(release)
        downAt = null; pendingTap = null; held = null; secondTap = false; immediate = false
    }

    companion object {
        const val LONG_PRESS = 0.30
        const val DOUBLE_TAP = 0.23
    }
}
