/*
 * Stateless timing arithmetic for the note judge. It computes the signed error between the audio
 * clock and a note sample, the grade windows, and the combo and tension update after each grade.
 * It also advances the clock each frame and resyncs it to a native playback position. Callers keep
 * the clock and Performance themselves and pass them back in.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object OriginalBeatz2Judgment {
    enum class Acquisition { WAITING, SELECTED, MISSED }
    data class Performance(val combo: Int, val tension: Float)

    /**
     * Positive once the shifted clock has passed the note; clock 10000 and sample 11000 give 500.
     */
    fun error(clock: Double, noteSample: Long): Int = clock.toInt() + 1500 - noteSample.toInt()

    fun acquire(clock: Double, noteSample: Long): Acquisition {
        val value = error(clock, noteSample)
        return when {
            // MISSED once the note is 8000 or more behind, SELECTED within 8000 either side,
            // otherwise WAITING for an early note.
            value >= 8000 -> Acquisition.MISSED
            abs(value.toFloat()) < 8000f -> Acquisition.SELECTED
            else -> Acquisition.WAITING
        }
    }

    fun acceptedGrade(clock: Double, noteSample: Long): Int {
        val distance = abs(error(clock, noteSample).toFloat())
        return when {
            // An error of -3000 gives distance 3000 and grade 3.
            distance < 2500f -> 4
            distance < 6000f -> 3
            else -> 2
        }
    }

    fun afterGrade(grade: Int, noteCount: Int, previous: Performance): Performance {
        require(grade in 1..4 && noteCount > 0)
        // Grades 1 and 2 break the combo; grades 3 and 4 extend it.
        val combo = if (grade >= 3) previous.combo + 1 else 0
        val tension = when (grade) {
            1, 2 -> -20f
            3 -> 0f
            else -> 1f
        }
        // Tension moves by a share of 100 spread over the notes, clamped to 0..100: with 200
        // notes, grade 4 adds 0.5 and grade 1 subtracts 10.
        return Performance(
            combo,
            (previous.tension + 100f / noteCount * tension).coerceIn(0f, 100f)
        )
    }

    fun stepActiveClock(
        previous: Double,
        nativeSample: Int,
        m: OriginalBeatz2Timing.Metadata,
        delay: Int = 0,
        correctionAllowed: Boolean = true,
        advance: Boolean = true
    ): Double {
        // Advances 735 per call unless paused; the correction below may replace this value.
        val predicted = if (advance) previous + 735.0 else previous
        if (!correctionAllowed) return predicted
        val rate = m.sampleRate.toUInt().toDouble()
        // A delay of 480 at 120 bpm gives 0.5 × 44100 = 22050.
        val offset = delay / 480.0 * 60.0 / m.bpm * 44100.0
        val target = nativeSample / rate * 44100.0 + offset
        // Resync to the native position only when drift is large and the loop end is not near.
        return when {
            // No resync while the native position has not moved past zero.
            target <= offset -> predicted
            predicted >= m.loopEnd / rate * 44100.0 * 0.9 -> predicted
            abs(predicted - target) > 661.4999824762344 -> target
            else -> predicted
        }
    }

    fun stepTransport(
        previous: Double,
        sequenceState: Int,
        sequencePhase: Int,
        nativeSample: Int,
        endOrOnceLooped: Boolean,
        m: OriginalBeatz2Timing.Metadata,
        delay: Int = 0
    ): Double = if (sequenceState != 1) previous else stepActiveClock(
        previous,
        nativeSample,
        m,
        delay,
        correctionAllowed = !endOrOnceLooped,
        advance = sequencePhase >= 5
    )

    /**
     * True 16000 past the end chosen by mode, using extremeEnd for mode 1; mode -1 never rates.
     */
    fun ratingReady(mode: Int, clock: Double, normalEnd: Int, extremeEnd: Int): Boolean =
        mode != -1 && clock > (if (mode == 1) extremeEnd else normalEnd) + 16000.0
}
