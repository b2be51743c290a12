/*
 * Counts tosses and combo, and runs a timed coin event that tick drives once per frame. When
 * tosses reach a threshold an event starts and raises COIN at shrinking intervals for a fixed
 * span. It then ends, sets pendingClear for clearCoins and may grant a fish. dropped resets the
 * combo and sets the next threshold from the current toss count.
 */
package com.dalmefen.retrogames

import kotlin.math.max

class RecoveredJugglingProgression {
    var tosses = 0
        private set
    var combo = 0
        private set
    var addedFish = 0
        private set
    var eventActive = false
        private set

    private var eventFrame = 0
    private var eventIndex = 0
    private var nextEventToss = 12
    private var coinDelay = 0
    private var bestCombo = 0

    internal var pendingClear = false
        private set
    internal var missedCoins = 0
        private set

    fun tossed(): Boolean {
        tosses++
        combo++
        bestCombo = max(bestCombo, combo)
        // Grants the first extra fish once, after a combo of three.
        if (addedFish == 0 && tosses >= 3 && bestCombo >= 3) {
            addedFish++
            return true
        }
        return false
    }

    fun coinMissed() {
        missedCoins++
    }

    fun clearCoins(normalModes: List<Int>, rareModes: List<Int>): RecoveredJugglingCoins.Clear {
        val clear = RecoveredJugglingCoins.clear(pendingClear, missedCoins, normalModes, rareModes)
        pendingClear = clear.pending
        return clear
    }

    fun dropped() {
        combo = 0
        // During an event the threshold is left alone. The budget index is clamped to the last
        // entry.
        if (!eventActive) nextEventToss = tosses + EVENT_BUDGETS[eventIndex.coerceAtMost(EVENT_BUDGETS.lastIndex)]
    }

    // Returns the COIN and ADD_FISH event bits raised during this frame.
    fun tick(): Int {
        var flags = 0
        if (!eventActive) {
            // The starting tick returns 0, so the first COIN comes on the next tick.
            if (tosses >= nextEventToss) {
                eventActive = true
                eventFrame = 0
                coinDelay = 0
                eventIndex++
                missedCoins = 0
            }
            return 0
        }
        if (coinDelay <= 0) {
            flags = flags or COIN
            // The interval shrinks from 80 to 40 frames over the first 360 event frames. For
            // example, frame 180 gives 60.
            coinDelay = (80f - 40f * (eventFrame / 360f).coerceAtMost(1f)).toInt()
        } else coinDelay--
        eventFrame++
        if (eventFrame > 60 * 12) {
            eventActive = false
            pendingClear = true
            nextEventToss = tosses + EVENT_BUDGETS[eventIndex.coerceAtMost(EVENT_BUDGETS.lastIndex)]
            // addedFish never goes past 6 here.
            if (addedFish + 1 < 7) {
                addedFish++
                flags = flags or ADD_FISH
            }
        }
        return flags
    }

    companion object {
        const val COIN = 1
        const val ADD_FISH = 2
        /**
         * Indexed by the count of events already started, so after the first event the next one
         * needs 26 more tosses.
         */
        private val EVENT_BUDGETS = intArrayOf(12, 12 + 14, 12 + 27, 12 + 41, 12 + 55, 12 + 69, 12 + 83)
    }
}
