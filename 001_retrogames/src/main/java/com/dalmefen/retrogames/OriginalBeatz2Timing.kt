/*
 * Builds playable charts by merging four lanes of note positions into combined notes, converting
 * each position to a 44.1 kHz sample index with per-stream timing metadata, and computing an end
 * marker. Metadata is parsed once, lazily, from pipe-separated rows keyed by stream name. compile
 * looks up the song's stream, merges its lanes, drops notes that land before time zero, and
 * attaches the end marker.
 */
package com.dalmefen.retrogames

object OriginalBeatz2Timing {
    data class BeatChange(
        val sample: Int,
        val beats: Int,
        val denominator: Int,
    )

    data class Metadata(
        val sampleRate: Int,
        val loopStart: Int,
        val loopEnd: Int,
        val startBeatSample: Int,
        val bpm: Float,
        val beatsPerBar: Int,
        val denominator: Int,
        val auftakt: Int,
        val quantize: Int = 4,
        val beatChanges: List<BeatChange> = emptyList(),
    )

    data class RawNote(
        val position: Int,
        val type: Int,
    )

    data class Note(
        val position: Int,
        val type: Int,
        val sample: Long,
    )

    data class Chart(
        val name: String,
        val notes: List<Note>,
        val endMarker: Int,
    )

    val metadata: Map<String, Metadata> by lazy {
        OriginalBeatz2MetadataTables.rows.associate { row ->
            val f = row.split('|')
            // Field 10 lists beat changes separated by semicolons, each as
            // "sample,beats,denominator"; an empty field yields no changes.
            val changes = if (f[10].isEmpty()) emptyList() else {
                f[10].split(';').map {
                    val v = it.split(',').map(String::toInt)
                    BeatChange(v[0], v[1], v[2])
                }
            }
            // Field 5 holds the raw bit pattern of the Float tempo, so Float.fromBits restores it
            // exactly.
            f[0] to Metadata(
                f[1].toInt(), f[2].toInt(), f[3].toInt(), f[4].toInt(),
                Float.fromBits(f[5].toInt()), f[6].toInt(), f[7].toInt(), f[8].toInt(),
                f[9].toInt(), changes
            )
        }
    }

    fun merge(chart: OriginalBeatz2Data.Chart): List<RawNote> {
        val lanes = listOf(chart.notesUpL, chart.notesUpR, chart.notesDownL, chart.notesDownR)
        val cursor = IntArray(4)
        // Indexed by mask - 1, where mask ranges from 1 to 10.
        val types = intArrayOf(0, 2, 7, 1, 4, 5, 7, 3, 6, 7)
        val merged = mutableListOf<RawNote>()
        while (true) {
            // Takes the smallest pending position over all lanes and relies on each lane being
            // sorted ascending; the loop ends once every lane is used up.
            val position = lanes.indices.filter { cursor[it] < lanes[it].size }
                .minOfOrNull { lanes[it][cursor[it]] } ?: break
            // Up lanes count 1 each, down lanes count 4 each.
            var mask = 0
            for (i in lanes.indices) {
                if (cursor[i] < lanes[i].size && lanes[i][cursor[i]] == position) {
                    cursor[i]++
                    mask += if (i < 2) 1 else 4
                }
            }
            merged.add(RawNote(position, types.getOrElse(mask - 1) { 7 }))
        }
        return merged
    }

    fun noteSample(
        raw: Int,
        m: Metadata,
        delay: Int = 0,
        noteDataOffset: Int = 0,
    ): Long? {
        // Note positions are in pulses of 480 per beat; the result is a 44.1 kHz sample index.
        val beat = (raw + noteDataOffset) / 480.0
        val bpm = m.bpm.toDouble()
        // For example, raw 960 at 120 bpm is 2 beats, or 1.0 s, before the start offset and delay
        // are added.
        val seconds = beat * 60.0 / bpm +
            m.startBeatSample.toUInt().toDouble() / m.sampleRate.toUInt().toDouble() +
            delay / 480.0 * 60.0 / bpm
        // A null result here makes compile drop the note.
        if (seconds < 0) return null
        // Moves notes earlier by (beatsPerBar - auftakt) beats; with 4 beats per bar, auftakt 1
        // and 120 bpm, this subtracts 1.5 s.
        val shifted = if (m.auftakt == 0) seconds else
            seconds + (m.beatsPerBar - m.auftakt) * -60.0 / bpm
        return (shifted * 44100.0).toLong().coerceIn(0L, 4294967295L)
    }

    fun endMarker(raw: Int, m: Metadata, delay: Int = 0): Int {
        val rate = m.sampleRate.toUInt().toDouble()
        val bpm = m.bpm.toDouble()
        // A negative raw value falls back to loopEnd, rescaled from the stream rate to 44.1 kHz.
        val rawSample = if (raw < 0) m.loopEnd / rate * 44100.0 else {
            m.startBeatSample / rate * 44100.0 +
                (raw + m.auftakt * -480) / 480.0 * 60.0 / bpm * 44100.0
        }
        return (rawSample + delay / 480.0 * 60.0 / bpm * 44100.0).toInt()
    }

    fun compile(songIndex: Int, extreme: Boolean): Chart {
        val song = OriginalBeatz2Data.songs[songIndex]
        val raw = OriginalBeatz2Data.chart(songIndex, extreme)
        val meta = metadata.getValue(song.stream)
        val delay = song.rawDelay ?: 0
        return Chart(
            raw.name,
            merge(raw).mapNotNull { note ->
                noteSample(note.position, meta, delay)?.let { Note(note.position, note.type, it) }
            },
            endMarker(raw.rawEndNote, meta, delay),
        )
    }
}
