/*
 * Maps numeric effect ids to a percussion sample file and a playback gain. The twenty voices are a
 * normal set followed by an extreme set, each ordered by the same suffixes. An id is turned into a
 * list position by subtracting 400, and getVoices exposes the whole table.
 */
package com.dalmefen.retrogames

object OriginalBeatzPercussion {
    data class Voice(
        val event: String,
        val asset: String,
        val gain: Float,
    )

    /**
     * Position in this list is the lookup key: ids 400–409 select the normal voices and 410–419
     * select the extreme ones. Any id outside 400–419 makes voice() return null.
     */
    private val voices =
        listOf(
            Voice("NoteOn00", "classic-MiniG_Nomal_CD.wav", .35f),
            Voice("NoteOn01", "classic-MiniG_Nomal_CL.wav", .38f),
            Voice("NoteOn02", "classic-MiniG_Nomal_CU.wav", .35f),
            Voice("NoteOn03", "classic-MiniG_Nomal_CR.wav", .55f),
            Voice("NoteOn04", "classic-MiniG_Nomal_L.wav", .55f),
            Voice("NoteOn05", "classic-MiniG_Nomal_B.wav", .4f),
            Voice("NoteOn06", "classic-MiniG_Nomal_Y.wav", .55f),
            Voice("NoteOn07", "classic-MiniG_Nomal_X.wav", .35f),
            Voice("NoteOn08", "classic-MiniG_Nomal_A.wav", .38f),
            Voice("NoteOn09", "classic-MiniG_Nomal_R.wav", .5f),
            Voice("NoteOnEx00", "classic-MiniG_Extreme_CD.wav", .5f),
            Voice("NoteOnEx01", "classic-MiniG_Extreme_CL.wav", .35f),
            Voice("NoteOnEx02", "classic-MiniG_Extreme_CU.wav", .45f),
            Voice("NoteOnEx03", "classic-MiniG_Extreme_CR.wav", .45f),
            Voice("NoteOnEx04", "classic-MiniG_Extreme_L.wav", .35f),
            Voice("NoteOnEx05", "classic-MiniG_Extreme_B.wav", .5f),
            Voice("NoteOnEx06", "classic-MiniG_Extreme_Y.wav", .35f),
            Voice("NoteOnEx07", "classic-MiniG_Extreme_X.wav", .45f),
            Voice("NoteOnEx08", "classic-MiniG_Extreme_A.wav", .2f),
            Voice("NoteOnEx09", "classic-MiniG_Extreme_R.wav", .35f),
        )

    // Effect ids start at 400
    fun voice(effect: Int): Voice? = voices.getOrNull(effect - 400)

    /**
     * Returns the same list that voice() indexes into.
     */
    fun getVoices(): List<Voice> = voices
}
