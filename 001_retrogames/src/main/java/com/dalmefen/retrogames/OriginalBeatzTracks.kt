package com.dalmefen.retrogames

/**
 * The 31 Beatz tracks; list position equals [OriginalBeatzTrack.index]. Placeholder data: track i
 * runs 32 beats at 100 + 2i bpm and 44100 Hz, with audio and chart looping back to beat 8. The
 * normal chart hits left on even beats and right on odd beats from beat 4, with both drums on
 * beat 31; the extreme chart adds the off-beats on the right.
 */
object OriginalBeatzTracks {
    val all: List<OriginalBeatzTrack> = List(31) { i ->
        val bpm = 100f + 2 * i
        val beat = 44100 * 60f / bpm
        fun beats(from: Int, until: Int, step: Int = 2) = IntArray((until - from + step - 1) / step) { (from + it * step) * 480 }
        OriginalBeatzTrack(
            index = i,
            title = "Track ${i + 1}",
            artist = "Placeholder",
            bpm = bpm,
            sampleRate = 44100,
            frames = (32 * beat).toInt(),
            chartBoundarySample = (32 * beat).toInt(),
            normalLeft = beats(4, 32) + 31 * 480,
            normalRight = beats(5, 32),
            extremeLeft = beats(4, 32) + 31 * 480,
            extremeRight = beats(5, 32) + IntArray(28) { (4 + it) * 480 + 240 },
            chartLoopStartSample = (8 * beat).toInt(),
            audioLoopStartSample = (8 * beat).toInt(),
        )
    }
}
