/*
 * Holds pure chart and scoring helpers. They merge the two lanes into typed notes, grade timing
 * errors, compute score changes per judged note, and map sample positions to marker progress.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object OriginalBeatzRules {
    data class ChartNote(val tick: Int, val type: Int)

    fun merge(left: IntArray, right: IntArray): List<ChartNote> {
        val output = ArrayList<ChartNote>()
        (left.map { ChartNote(it, 0) } + right.map { ChartNote(it, 1) })
            .sortedWith(compareBy<ChartNote> { it.tick }.thenBy { it.type })
            .forEach { note ->
                val last = output.lastOrNull()
                // Sorting by type puts the left note first, so a left and right note on the same
                // tick merge into one type 2 note. A repeat of the same lane on that tick stays as
                // a separate note.
                if (last != null && last.tick == note.tick && ((last.type == 0 && note.type == 1) || (last.type == 1 && note.type == 0))) {
                    output[output.lastIndex] = ChartNote(note.tick, 2)
                } else {
                    output += note
                }
            }
        return output
    }

    fun timingTier(absoluteError: Float): Int = when {
        absoluteError < 2_500f -> 4
        absoluteError < 3_500f -> 3
        absoluteError < 5_000f -> 2
        else -> 1
    }

    fun timingStrength(absoluteError: Float): Float =
        if (absoluteError < 2_500f) (1f - absoluteError / 2_500f).coerceIn(0f, 1f) else 0f

    fun scorePrefix(samples: List<Float>, end: Int?): Int =
        end?.takeIf { it > 0 }?.let { bound -> samples.indexOfFirst { it > bound } } ?: -1

    fun scoreDelta(totalNotes: Int, prefixNotes: Int, state: Int): Int {
        val count = if (prefixNotes < 0) totalNotes else prefixNotes
        // For example, 400 notes gives a base of 2501. State 1 then subtracts 7503, state 2 adds
        // 1250 and state 3 adds 2501.
        val base = if (count <= 0) 1 else (1_000_000 / count) + 1
        return when (state) {
            1 -> (-3f * base).toInt()
            2 -> (0.5f * base).toInt()
            3 -> base
            else -> 0
        }
    }

    fun clampScore(score: Int): Int = score.coerceIn(0, 1_000_000)

    fun error(noteSample: Float, rawSample: Int, loopPeriod: Int): Float {
        val current = (rawSample + 2_000).toFloat()
        val noLoop = current - noteSample
        val loop = current - loopPeriod - noteSample
        // Picks whichever error is smaller in size: the direct one or the one measured a loop
        // earlier. On a tie it uses the loop one.
        return if (abs(noLoop) >= abs(loop)) loop else noLoop
    }

    fun progress(noteSample: Float, rawSample: Int, sampleRate: Int, bpm: Float): Float {
        val start = -700f
        val length = sampleRate * 60f / bpm * 5f
        // With rate 44100 and bpm 120 the length is 110250 samples. Progress reaches 1 at 700
        // samples before the note and 0 one length earlier.
        return 1f + ((rawSample + 2_000) - noteSample - start) / length
    }
}
