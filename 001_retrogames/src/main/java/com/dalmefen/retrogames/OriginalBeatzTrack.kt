/*
 * Holds a track's timing and chart data and converts chart ticks, at 480 per beat, into sample
 * positions and seconds; a tick is in the first loop when its sample falls before
 * chartBoundarySample.
 */
package com.dalmefen.retrogames

data class OriginalBeatzTrack(
    val index: Int,
    val title: String,
    val artist: String,
    val bpm: Float,
    val sampleRate: Int,
    val frames: Int,
    val chartBoundarySample: Int,
    val normalLeft: IntArray,
    val normalRight: IntArray,
    val extremeLeft: IntArray,
    val extremeRight: IntArray,
    val chartLoopStartSample: Int,
    val audioLoopStartSample: Int?,
    val scoreEndSample: Int? = null,
) {
    /**
     * Index 3 gives music/beatz-03.flac.
     */
    val asset: String get() = "music/beatz-${index.toString().padStart(2, '0')}.flac"

    val duration: Float get() = chartBoundarySample.toFloat() / sampleRate

    /**
     * At 44100 Hz and 120 bpm, one beat is 22050 samples, so 480 ticks map to 22050.
     */
    fun noteSample(ticks: Int): Float = ticks * (sampleRate * 60f / bpm) / 480f

    fun noteTime(ticks: Int): Float = noteSample(ticks) / sampleRate

    fun isPlayableSample(sample: Float): Boolean = sample < chartBoundarySample

    fun inFirstLoop(ticks: Int): Boolean = isPlayableSample(noteSample(ticks))
}
