/*
 * Judges player input against a list of timed notes, one poll per frame. Each poll either picks
 * the nearest ungraded note through search or counts down an open selection. It then checks the
 * pressed bit mask against that note type's input groups, latching groups across polls until all
 * of them are pressed. Grades go through OriginalBeatz2Judgment.afterGrade to update combo and
 * tension, and every pressed bit listed in soundMasks also yields a sound event apart from
 * judging.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

class OriginalBeatz2Input(
    val notes: List<OriginalBeatz2Timing.Note>,
    initial: OriginalBeatz2Judgment.Performance = OriginalBeatz2Judgment.Performance(0, 0f)
) {
    sealed interface Event {
        data class Sound(val sound: Int) : Event
        data class Reaction(val mixed: Boolean, val kind: Int, val grade: Int, val combo: Int) : Event
    }
    /**
     * Grade per note, indexed like notes: 0 means ungraded and is what search and poll test, 1 is
     * used for misses and wrong inputs, and 2 to 4 come from acceptedGrade.
     */
    val grades = IntArray(notes.size)
    /**
     * Indexed by grade, but only accepted hits increment it, so misses graded 1 are not counted
     * here.
     */
    val gradeCounts = IntArray(5)
    /**
     * One flag per input group of the selected note; four is the most groups any type in groups
     * has.
     */
    val latches = BooleanArray(4)
    var performance = initial
        private set
    var selected: Int? = null
        private set
    /**
     * Polls left before a partly pressed selection is dropped; 0 means no countdown is running.
     */
    var countdown = 0
        private set
    /**
     * Sums the signed timing errors of accepted hits only.
     */
    var timingErrorSum = 0
        private set

    private fun grade(index: Int, value: Int) {
        grades[index] = value
        // afterGrade builds on the current performance, so the order in which notes are graded
        // decides the combo.
        performance = OriginalBeatz2Judgment.afterGrade(value, notes.size, performance)
    }

    private fun clearSelection() {
        selected = null
        countdown = 0
        latches.fill(false)
    }

    // Finds the closest ungraded note; a note already past the window is graded as missed.
    internal fun search(clock: Double): Int? {
        // Takes the first ungraded note within 6000 of the clock without looking further;
        // otherwise keeps the smallest error, so errors of 9000 and 7000 select the second note.
        var best: Int? = null
        var bestError = Float.POSITIVE_INFINITY
        for (index in notes.indices) {
            if (grades[index] != 0) continue
            val error = abs(OriginalBeatz2Judgment.error(clock, notes[index].sample).toFloat())
            if (error < 6000f) {
                best = index
                bestError = error
                break
            }
            if (error < bestError) {
                bestError = error
                best = index
            }
        }
        // A best note 8000 or farther away is not returned; if its error is positive (already
        // passed) it is graded a miss, so later polls move on to the next note.
        return best?.takeIf { bestError < 8000f } ?: best?.let { i ->
            if (OriginalBeatz2Judgment.error(clock, notes[i].sample) > 0) grade(i, 1)
            null
        }
    }

    fun poll(clock: Double, mask: Int): List<Event> {
        val events = mutableListOf<Event>()
        // Kept so that a note abandoned for another one can be graded a miss below.
        val previous = selected
        val justExpired = countdown == 1
        // While a countdown runs, the selection is frozen and search is not called; when the
        // countdown reaches zero, the selection and latches are dropped.
        if (countdown == 0) selected = search(clock)
        else if (--countdown == 0) clearSelection()
        // Moving the selection away from a still-ungraded note counts that note as a miss.
        if (!justExpired && selected != null && previous != selected &&
            previous != null && grades[previous] == 0
        ) grade(previous, 1)
        selected?.let { index ->
            val kind = notes[index].type
            val reactions = groups[kind]
            val allowed = reactions.fold(0) { a, group -> a or group }
            // Any pressed reaction bit outside the note's groups is a wrong input.
            if ((mask and allowed.inv() and 0xF603F) != 0) {
                grade(index, 1)
                events.add(Event.Reaction(false, kind, 1, performance.combo))
                clearSelection()
            } else {
                // Latches persist across polls, so a chord's groups may arrive on different
                // frames: for type 2, a bit of 0x2004 now and a bit of 0x4020 on a later poll
                // complete it.
                reactions.indices.forEach { if ((mask and reactions[it]) != 0) latches[it] = true }
                if (reactions.indices.all { latches[it] }) {
                    val value = OriginalBeatz2Judgment.acceptedGrade(clock, notes[index].sample)
                    grade(index, value)
                    gradeCounts[value]++
                    timingErrorSum += OriginalBeatz2Judgment.error(clock, notes[index].sample)
                    events.add(Event.Reaction(kind >= 4, kind, value, performance.combo))
                    clearSelection()
                } else if (countdown == 0 && latches.any { it }) countdown = 5
            }
        }
        // Sound events follow every matching bit, even with no selection or after a wrong input.
        soundMasks.indices.forEach {
            if ((mask and soundMasks[it]) != 0) events.add(Event.Sound(soundIds[it]))
        }
        return events
    }

    fun reset() {
        grades.fill(0)
        gradeCounts.fill(0)
        clearSelection()
        performance = OriginalBeatz2Judgment.Performance(0, 0f)
        timingErrorSum = 0
    }

    companion object {
        // Input masks that must all be pressed for each note type.
        private val groups = arrayOf(
            intArrayOf(0x6024), intArrayOf(0xF001B),
            intArrayOf(0x2004, 0x4020),
            intArrayOf(0xF0000, 1 shl 0 or (1 shl 1) or (1 shl 3) or (1 shl 4)),
            intArrayOf(0x6024, 0xF001B),
            intArrayOf(0x2004, 0x4020, 0xF001B),
            intArrayOf(0x6024, 0xF0000, 1 shl 0 or (1 shl 1) or (1 shl 3) or (1 shl 4)),
            intArrayOf(0x2004, 0x4020, 0xF0000, 1 shl 0 or (1 shl 1) or (1 shl 3) or (1 shl 4))
        )
        // Input bits paired index by index with the sound they trigger.
        private val soundMasks = intArrayOf(
            1 shl 13, 1 shl 14, 1 shl 2, 1 shl 5, 1 shl 16, 1 shl 17,
            1 shl 18, 1 shl 19, 1 shl 3, 1 shl 1, 1 shl 4, 1 shl 0
        )
        private val soundIds = intArrayOf(0, 0, 2, 2, 1, 7, 3, 4, 1, 7, 5, 6)
    }
}
