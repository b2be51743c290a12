package com.dalmefen.retrogames

/**
 * Beatz2 stream timing rows in the format [OriginalBeatz2Timing.metadata] parses:
 * stream|sampleRate|loopStart|loopEnd|startBeatSample|bpm as Float bits|beatsPerBar|denominator|
 * auftakt|quantize|beatChanges. Placeholder data: one row per song stream "Song<i>", whose sample
 * rate and loop points (loopStart, and loopEnd at the last frame) are those of
 * [OriginalBeatz2Music.tracks] entry i; every stream is 120 bpm in 4/4 from sample 0.
 */
object OriginalBeatz2MetadataTables {
    val rows: List<String> = OriginalBeatz2Music.tracks.map {
        "Song${it.index}|${it.sampleRate}|${it.loopStart}|${it.frames}|0|${120f.toRawBits()}|4|4|0|4|"
    }
}
