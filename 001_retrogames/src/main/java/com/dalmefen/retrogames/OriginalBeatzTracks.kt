package com.dalmefen.retrogames

/**
 * The 31 Beatz tracks; list position equals [OriginalBeatzTrack.index]. Placeholder data: every
 * track runs 64 beats at 120 bpm and 44100 Hz (22050 samples a beat, 1411200 frames), and audio
 * and chart loop back to beat 8. The normal chart hits left on even and right on odd beats from
 * beat 4, with both drums on beat 5; the extreme chart adds the off-beats on the right.
 */
object OriginalBeatzTracks {
    private fun beats(from: Int, step: Int = 1, offset: Int = 0) =
        IntArray((64 - from + step - 1) / step) { (from + it * step) * 480 + offset }

    val all: List<OriginalBeatzTrack> = List(31) { i ->
        OriginalBeatzTrack(
            index = i,
            title = "Track ${i + 1}",
            artist = "Placeholder",
            bpm = 120f,
            sampleRate = 44100,
            frames = 64 * 22050,
            chartBoundarySample = 64 * 22050,
            normalLeft = beats(4, 2) + 5 * 480,
            normalRight = beats(5, 2),
            extremeLeft = beats(4, 2) + 5 * 480,
            extremeRight = beats(5, 2) + beats(4, offset = 240),
            chartLoopStartSample = 8 * 22050,
            audioLoopStartSample = 8 * 22050,
        )
    }
}
