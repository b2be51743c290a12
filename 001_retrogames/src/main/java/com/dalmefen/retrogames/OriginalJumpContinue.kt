package com.dalmefen.retrogames

/** Continue prompt shown after a game over. */
object OriginalJumpContinue {
    data class Choice(val checkpoint: Int, val sound: Int)

    /**
     * Stages 1..5 leave the prompt after 120 ticks. Later stages wait for
     * input: Yes resumes from the first stage of the current block of five,
     * No restarts from stage 1.
     */
    fun choice(stage: Int, ticks: Int, yes: Boolean, no: Boolean): Choice? {
        /**
         * The comparison is strict: at tick 120 the prompt still shows, and it leaves at 121.
         */
        if (stage <= 5) return if (ticks > 120) Choice(1, 0x00) else null
        return when {
            // Yes is checked first, so pressing both continues. Stage 13 resumes from 12 / 5 * 5 +
            // 1 = 11.
            yes -> Choice(((stage - 1) / 5) * 5 + 1, 0xd4)
            no -> Choice(1, 0xd5)
            else -> null
        }
    }

    /** Visible top lines: GAME OVER then, only after stage 5, the continue prompt with Yes and No. */
    fun lines(stage: Int): List<String> =
        if (stage <= 5) listOf("GAME OVER")
        else listOf("GAME OVER", "CONTINUE?", "YES: ZR BUTTON", "NO : ZL BUTTON")
}
