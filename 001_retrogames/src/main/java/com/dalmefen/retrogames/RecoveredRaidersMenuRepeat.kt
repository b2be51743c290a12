package com.dalmefen.retrogames

/** Edge-triggered menu direction input with hold-to-repeat. */
class RecoveredRaidersMenuRepeat {
    var elapsedFrames = 0f
        private set
    private var previous = 0
    private var direction = 0
    private var acknowledged = 0
    private var pressed = 0

    fun reset() {
        previous = 0
        direction = 0
        acknowledged = 0
        pressed = 0
        elapsedFrames = 0f
    }

    /** Queues the action's bit as pressed and suppresses it on the next update. */
    fun acknowledge(action: Action) {
        val mask = bit(action)
        acknowledged = acknowledged or mask
        pressed = pressed or mask
    }

    fun update(dt: Float, held: Int): Action? {
        // Unusable frame times return before any state changes, so queued acknowledgements survive
        // until a valid update.
        if (!dt.isFinite() || dt <= 0f) return null
        val filtered = held and 0b1111
        val current = first(filtered)
        // This holds bits down now but not on the last update, plus queued acknowledged bits. The
        // queued bits force the edge path, so no repeat fires this update.
        val event = (filtered and previous.inv()) or pressed
        val rejected = acknowledged
        previous = filtered
        pressed = 0
        acknowledged = 0
        // Releasing every direction also drops any acknowledgement, because pressed and
        // acknowledged were already cleared.
        if (filtered == 0) {
            direction = 0
            return null
        }
        // Hold time is counted in 60 Hz frames and restarts when the top-priority held direction
        // changes.
        elapsedFrames = if (current == direction) elapsedFrames + dt * 60f
            else dt * 60f
        direction = current
        // Up and down both held, or left and right both held. first() picks up over down and left
        // over right.
        val opposed = if (current <= 2) filtered and 3 == 3 else filtered and 12 == 12
        // After a 20-frame hold, repeat once every 4 frames unless opposite directions are held.
        val repeat = !opposed && elapsedFrames >= 20f &&
            (elapsedFrames - 20f) % 4f < dt * 60f
        // A new press beats a repeat. With dt of 1/60 s, holding UP repeats when elapsedFrames
        // reaches 20, 24, 28 and so on.
        // An acknowledged bit is swallowed for this update only.
        return action(first(if (event != 0) event and rejected.inv() else if (repeat) current else 0))
    }

    companion object {
        fun bit(action: Action) = when (action) {
            Action.UP -> 1
            Action.DOWN -> 2
            Action.LEFT -> 4
            Action.RIGHT -> 8
            else -> 0
        }
        private fun first(mask: Int) = when {
            mask and 1 != 0 -> 1
            mask and 2 != 0 -> 2
            mask and 4 != 0 -> 4
            mask and 8 != 0 -> 8
            else -> 0
        }
        private fun action(bit: Int) = when (bit) {
            1 -> Action.UP
            2 -> Action.DOWN
            4 -> Action.LEFT
            8 -> Action.RIGHT
            else -> null
        }
    }
}
