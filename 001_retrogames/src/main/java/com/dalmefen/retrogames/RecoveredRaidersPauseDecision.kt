/*
 * Runs a menu-row selection as a flash counted in fixed 1/60 s steps and commits one chosen row
 * when it ends. select starts the flash for a primary row, and input during it queues extra rows
 * in others. update advances all of them one whole step at a time from accumulated time. The first
 * completion sets committedRow once, then complete clears busy either at once or two steps later.
 * opening holds every control until one step has passed.
 */
package com.dalmefen.retrogames

/** Time-counted Raiders pause flash, committed once after its visible cycle ends. */
class RecoveredRaidersPauseDecision {
    /**
     * An extra row flashing beside the primary one: selectPending costs it one hidden step before
     * its 16-frame count starts, and completed stops a second commit.
     */
    private class Pending(val row: Int, var selectPending: Boolean,
                          val waitForClose: Boolean) {
        var frame = 0
        var completed = false
    }

    /**
     * While true, every control getter is false; the first update step clears it and drops any
     * leftover time.
     */
    private var opening = false
    private var accumulator = 0.0
    private var focusedRow = 0
    /**
     * One-step delay after a focus change during which the cursor stays hidden.
     */
    private var selectPending = false
    private var pointerSelectQueued = false
    private var waitForClose = true
    private var closeUpdates = 0
    var busy = false
        private set
    var frame = 0
        private set
    var callbackFired = false
        private set
    private var primaryRow = 0
    private var priorFocus = 0
    private var priorSelectPending = false
    private var primaryDone = false
    /**
     * Row given by a cancel that arrived while a pointer select was still queued; if that row
     * completes, it wins the commit over the primary row.
     */
    private var earlyCancelRow: Int? = null
    private var cancelConsumed = false
    private var pendingControllerFocus: Int? = null
    var controllerFocusRow = 0
        private set
    private val others = mutableListOf<Pending>()
    var committedRow: Int? = null
        private set
    private var committedWaitForClose = true

    val controlsReady get() = !opening
    val panelVisible get() = controlsReady && !callbackFired
    val acceptsPointer get() = controlsReady && (!busy || !callbackFired)
    val acceptsController get() = controlsReady && !callbackFired
    /**
     * Cancel is taken once per select, and during a flash only before the first frame advances and
     * before the commit.
     */
    val acceptsCancel get() = controlsReady && !cancelConsumed && (!busy || frame == 0 && !callbackFired)
    val cursorVisible get() = cursorVisible(focusedRow)

    /**
     * While busy the cursor blinks on frame/4 parity: shown for frames 0–3 and 8–11, hidden for
     * 4–7 and 12–15, shown again at 16.
     */
    fun cursorVisible(row: Int): Boolean = if (!busy) {
        row == focusedRow && !selectPending
    } else if (row == primaryRow) {
        !selectPending && frame / 4 % 2 == 0
    } else {
        others.any { it.row == row && !it.selectPending && it.frame / 4 % 2 == 0 }
    }

    fun reset(opening: Boolean = false) {
        this.opening = opening
        accumulator = 0.0
        focusedRow = 0
        selectPending = false
        pointerSelectQueued = false
        waitForClose = true
        closeUpdates = 0
        busy = false
        frame = 0
        callbackFired = false
        primaryRow = 0
        priorFocus = 0
        priorSelectPending = false
        primaryDone = false
        earlyCancelRow = null
        cancelConsumed = false
        pendingControllerFocus = null
        controllerFocusRow = 0
        others.clear()
        committedRow = null
        committedWaitForClose = true
    }

    fun focus(row: Int) {
        if (!controlsReady || busy || focusedRow == row) return
        focusedRow = row
        controllerFocusRow = row
        selectPending = true
        accumulator = 0.0
    }

    fun select(row: Int, waitForClose: Boolean = true,
               pointer: Boolean = false, cancel: Boolean = false,
               controller: Boolean = false): Boolean {
        if (!controlsReady) return false
        // While a flash runs, input only adds or adjusts rows in others or clears pending delays;
        // the primary row and its frame stay unchanged.
        if (busy) {
            if (controller && acceptsController) {
                if (row != primaryRow) {
                    val existing = others.firstOrNull { it.row == row }
                    if (existing == null) others += Pending(row, false, waitForClose)
                    else if (existing.frame == 0) existing.selectPending = false
                    return true
                }
                if (pointerSelectQueued) { selectPending = false; pointerSelectQueued = false }
                return true
            }
            if (cancel && acceptsCancel) {
                cancelConsumed = true
                pendingControllerFocus = row
                // A hidden step is shown unless the row repeats the focus and state held before
                // this select, and for the primary row only while a delay is still pending.
                val cancelIndicator = (priorFocus != row || priorSelectPending) &&
                    (row != primaryRow || pointerSelectQueued || selectPending)
                if (pointerSelectQueued) earlyCancelRow = row
                if (row != primaryRow) {
                    val existing = others.firstOrNull { it.row == row }
                    if (existing == null) others += Pending(
                        row, cancelIndicator, waitForClose
                    )
                    else existing.selectPending = cancelIndicator
                    return true
                }
                selectPending = cancelIndicator
                pointerSelectQueued = false
                return true
            }
            if (pointer && acceptsPointer && row != primaryRow &&
                others.none { it.row == row }) {
                others += Pending(row, true, waitForClose)
                return true
            }
            return false
        }
        priorFocus = focusedRow; priorSelectPending = selectPending
        val priorControllerFocus = controllerFocusRow
        if (!pointer) focus(row)
        // A cancel keeps the old controller focus for now and moves it to row at the end of the
        // next update step.
        if (cancel) { controllerFocusRow = priorControllerFocus; pendingControllerFocus = row; cancelConsumed = true }
        this.waitForClose = waitForClose
        pointerSelectQueued = pointer
        primaryRow = row
        primaryDone = false
        others.clear()
        committedRow = null
        earlyCancelRow = null
        busy = true
        frame = 0
        callbackFired = false
        closeUpdates = 0
        accumulator = 0.0
        return true
    }

    fun update(dt: Float): Float? {
        // Nothing advances when idle or when dt is zero, negative, NaN or infinite.
        if ((!opening && !busy && !selectPending) || !dt.isFinite() || dt <= 0f) return null
        accumulator += dt
        while (accumulator + 1e-7 >= STEP && (opening || busy || selectPending)) {
            accumulator -= STEP
            val wasClosing = callbackFired
            var callbackRow: Int? = null
            var callbackWait = true
            if (opening) {
                opening = false
                accumulator = 0.0
            } else if (selectPending || pointerSelectQueued) {
                selectPending = false
                pointerSelectQueued = false
                if (!busy) { accumulator = 0.0 }
            } else if (!primaryDone && frame < 16) {
                // With a controller select from another row and dt of 1/60 s, step 1 clears the
                // delay, steps 2–17 raise frame to 16 and step 18 commits the row; with
                // waitForClose the flash completes on step 20.
                frame++
            } else if (!primaryDone) {
                primaryDone = true
                callbackRow = primaryRow
                callbackWait = waitForClose
            }
            var otherCallback: Int? = null
            var otherWait = true
            others.forEach {
                if (it.selectPending) { it.selectPending = false; return@forEach }
                if (it.frame < 16) { it.frame++; return@forEach }
                if (!it.completed) {
                    it.completed = true
                    // Among rows finishing in the same step, the later one replaces the earlier,
                    // except that the early-cancel row is kept once chosen.
                    if (otherCallback == null || otherCallback != earlyCancelRow) {
                        otherCallback = it.row; otherWait = it.waitForClose
                    }
                }
            }
            pendingControllerFocus?.let { controllerFocusRow = it; pendingControllerFocus = null }
            if (!callbackFired && (callbackRow != null || otherCallback != null)) {
                // A completing early-cancel row outranks the primary row; otherwise the primary
                // row beats others, and callbackFired allows only one commit.
                val cancelWins = otherCallback != null && otherCallback == earlyCancelRow
                committedRow = if (cancelWins) otherCallback else callbackRow ?: otherCallback
                committedWaitForClose = if (cancelWins || callbackRow == null) otherWait else callbackWait
                callbackFired = true
                if (!committedWaitForClose) return complete()
            }
            if (wasClosing && ++closeUpdates >= 2) return complete()
        }
        return null
    }

    /**
     * Adds back the step just consumed, so after one exact 1/60 s step the result is 1/60 s; the
     * accumulator is then cleared.
     */
    private fun complete(): Float {
        busy = false
        return (accumulator + STEP).coerceAtLeast(0.0).toFloat().also { accumulator = 0.0 }
    }

    private companion object { const val STEP = 1.0 / 60.0 }
}
