package com.dalmefen.retrogames

/**
 * Beatz2 song and chart rows in the formats [OriginalBeatz2Data] parses. Placeholder data: song i
 * plays stream "Song<i>" (its timing is in [OriginalBeatz2MetadataTables]) with the dances taken
 * in turn, no raw delay and no amiibo slot. Its charts "Song<i>_Normal" and "Song<i>_Extreme"
 * hold notes on beats 4 to 19 (480 pulses a beat) and end two beats after the last one. Normal
 * puts up-left on even beats and down-left on odd beats, with both on every fourth beat; Extreme
 * adds up-right and down-right on the off-beats after even and odd beats.
 */
object OriginalBeatz2Tables {
    /** stream|dance|normalChart|extremeChart|rawDelay|amiiboSaveDataIndex */
    val songRows: List<String> = List(42) { i ->
        "Song$i|${listOf("Boy", "Girl", "Jerry")[i % 3]}|Song${i}_Normal|Song${i}_Extreme||"
    }

    private fun pulses(offset: Int = 0, beat: (Int) -> Boolean) =
        (4..19).filter(beat).joinToString(",") { (it * 480 + offset).toString() }

    private val downL = pulses { it % 2 == 1 || it % 4 == 0 }
    private val upL = pulses { it % 2 == 0 }

    /** name|rawEndNote|downL|downR|upL|upR */
    val chartRows: List<String> = List(42) { i ->
        listOf(
            "Song${i}_Normal|${21 * 480}|$downL||$upL|",
            "Song${i}_Extreme|${21 * 480}|$downL|${pulses(240) { it % 2 == 1 }}|$upL|${pulses(240) { it % 2 == 0 }}",
        )
    }.flatten()
}
