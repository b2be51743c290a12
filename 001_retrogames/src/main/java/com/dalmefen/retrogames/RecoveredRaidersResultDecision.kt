/*
 * Turns focus and selection input on the result screen into a RETRY or QUIT result, using fixed
 * 1/60-second ticks. focus moves the highlighted row, and select locks a choice and restarts the
 * blink counters. update eats elapsed time tick by tick and returns the choice once, then clears
 * it. A second pointer selection made while busy runs its own blink through OtherDecision and may
 * replace the choice. cursorMask produces the bit mask that RecoveredRaidersResult.render takes.
 */
package com.dalmefen.retrogames

class RecoveredRaidersResultDecision {
    enum class Choice { RETRY, QUIT }

    private var choice: Choice? = null
    private var accumulator = 0.0
    private var closing = false
    private var closeFrame = 0
    private var focusedRow = 0
    private var selectPending = false
    private var pointerSelectQueued = false
    private var primaryRow = 0
    private var other: OtherDecision? = null

    private class OtherDecision(val row: Int) {
        var selectPending = true
        var frame = 0
        var completed = false
    }

    var frame = 0
        private set
    var callbackFired = false
        private set

    val busy: Boolean get() = choice != null
    /**
     * Pointer input is taken while idle, or while busy until the closing phase starts.
     */
    val acceptsPointer: Boolean get() = !busy || !closing
    val panelVisible: Boolean get() = !closing

    val cursorMask: Int get() {
        // While idle, the cursor is hidden during the tick after a focus change and otherwise sits
        // on the focused row.
        if (!busy) return if (selectPending) 0 else 1 shl focusedRow
        // While busy, the cursor blinks every four frames: shown on frames 0–3 and 8–11, hidden on
        // 4–7 and 12–15.
        val primary = if (!selectPending && (frame / 4) % 2 == 0) 1 shl primaryRow else 0
        return other?.let { second ->
            val visible = if (!second.selectPending && (second.frame / 4) % 2 == 0) 1 shl second.row else 0
            primary or visible
        } ?: primary
    }
    val cursorVisible: Boolean get() = cursorMask and (1 shl focusedRow) != 0

    fun focus(row: Int) {
        if (busy || row == focusedRow) return
        focusedRow = row
        selectPending = true
        accumulator = 0.0
    }

    fun select(row: Int, pointer: Boolean = false) {
        if (busy) {
            // Only one extra pointer decision is kept, only on the other row, and only before
            // closing.
            if (pointer && acceptsPointer && row != primaryRow && other == null) other = OtherDecision(row)
            return
        }
        // If the row is already focused, focus returns early and no pending tick is added unless
        // the selection came from a pointer.
        focus(row)
        primaryRow = row
        other = null
        choice = if (row == 0) Choice.RETRY else Choice.QUIT
        pointerSelectQueued = pointer
        accumulator = 0.0
        closing = false
        closeFrame = 0
        frame = 0
        callbackFired = false
    }

    fun update(dt: Float): Choice? {
        if (!busy && !selectPending) return null
        // Non-finite, zero or negative steps are ignored and do not change the accumulator.
        if (!dt.isFinite() || dt <= 0f) return null
        accumulator += dt.toDouble()
        // The 1e-7 slack lets a step of exactly 1/60 s still count as a full tick despite
        // floating-point rounding.
        while (accumulator + 1e-7 >= FRAME && (busy || selectPending)) {
            accumulator -= FRAME
            val exitingBeforeTick = closing
            if (selectPending || pointerSelectQueued) {
                selectPending = false
                pointerSelectQueued = false
                // A focus-only pending tick drops leftover time, so it cannot pile up while idle.
                if (!busy) accumulator = 0.0
            } else if (callbackFired) {
                // Already closing; the frame count stays put.
            } else if (frame < 16) {
                frame++
            } else {
                // With no pending tick, frames 1–16 take 16 ticks and the callback fires on tick
                // 17.
                callbackFired = true
                closing = true
            }
            other?.let { second ->
                if (second.selectPending) second.selectPending = false
                else if (second.frame < 16) second.frame++
                else if (!second.completed) {
                    second.completed = true
                    // If this finishes by the tick on which the primary returns, the returned
                    // choice becomes this row's.
                    choice = if (second.row == 0) Choice.RETRY else Choice.QUIT
                }
            }
            // closeFrame counts only ticks that began while already closing, so RETRY returns two
            // ticks after QUIT would.
            if (exitingBeforeTick) closeFrame++
            // QUIT returns as soon as the callback fires; RETRY waits for a second closing frame.
            if (callbackFired && (choice == Choice.QUIT || closeFrame >= 2)) {
                val result = choice
                choice = null
                accumulator = 0.0
                return result
            }
        }
        return null
    }

    companion object {
        private const val FRAME = 1.0 / 60.0
    }
}
