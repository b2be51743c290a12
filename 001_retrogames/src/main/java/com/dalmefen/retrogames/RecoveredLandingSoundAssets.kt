/*
 * Holds a fixed table of 18 sound effect entries. Each gives a numeric id, a symbol, a wav file
 * name, a frame count, a sample rate and loop bounds. The table is built once and only read.
 * Looping is derived from loopStart rather than stored, so an entry's loop behaviour follows from
 * its numbers alone.
 */
package com.dalmefen.retrogames

/**
 * As a Kotlin object, the table is a single instance created on first access, so every caller sees
 * the same list.
 */
object RecoveredLandingSoundAssets {
    /**
     * Being a data class, two entries with equal fields compare equal, and copy can derive a
     * variant. Every entry here uses a sampleRate of 48000. Read as frames per second, the Wind
     * entry's 75808 frames run about 1.58 s, and its loopStart of 20416 falls about 0.43 s in.
     */
    data class Asset(
        val id: Int,
        val symbol: String,
        val file: String,
        val frames: Int,
        val sampleRate: Int,
        val loopStart: Int,
        val loopEnd: Int,
    ) {
        /**
         * Only loopStart is tested: -1 marks a one-shot sound, and any value of zero or more marks
         * a loop, whatever loopEnd holds. Five entries loop, four from 0 and Wind from 20416. In
         * each of the five, loopEnd equals frames, so the loop runs to the last frame, while
         * one-shot entries carry -1 in both bounds.
         */
        val looping get() = loopStart >= 0
    }

    /**
     * Ids rise by one in list order from 0x3E8 to 0x3F9, so an entry's index equals its id minus
     * 0x3E8. For example, 0x3F9 minus 0x3E8 is 17, the last of the 18 entries. That relation only
     * holds while new entries keep the order and step. Symbols and file names are also unique
     * across the list, each file name being a lowercase form of its symbol's words.
     */
    val assets = listOf(
        Asset(
            id = 0x3E8,
            symbol = "UI_GameLanding_ComeOn_Retro",
            file = "raiders-landing-sfx-comeon-retro.wav",
            frames = 51098,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3E9,
            symbol = "UI_GameLanding_CountdownEnd_Retro",
            file = "raiders-landing-sfx-countdownend-retro.wav",
            frames = 67739,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3EA,
            symbol = "UI_GameLanding_Countdown_Retro",
            file = "raiders-landing-sfx-countdown-retro.wav",
            frames = 16268,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3EB,
            symbol = "UI_GameLanding_ExitScreen_Retro",
            file = "raiders-landing-sfx-exitscreen-retro.wav",
            frames = 12578,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3EC,
            symbol = "UI_GameLanding_GetCoin_Retro",
            file = "raiders-landing-sfx-getcoin-retro.wav",
            frames = 11997,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3ED,
            symbol = "UI_GameLanding_Goal_Retro",
            file = "raiders-landing-sfx-goal-retro.wav",
            frames = 42243,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3EE,
            symbol = "UI_GameLanding_Hit_Retro",
            file = "raiders-landing-sfx-hit-retro.wav",
            frames = 39879,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3EF,
            symbol = "UI_GameLanding_JetL_Glitch_Retro",
            file = "raiders-landing-sfx-jetl-glitch-retro.wav",
            frames = 8934,
            sampleRate = 48000,
            loopStart = 0,
            loopEnd = 8934,
        ),
        Asset(
            id = 0x3F0,
            symbol = "UI_GameLanding_JetL_Retro",
            file = "raiders-landing-sfx-jetl-retro.wav",
            frames = 22359,
            sampleRate = 48000,
            loopStart = 0,
            loopEnd = 22359,
        ),
        Asset(
            id = 0x3F1,
            symbol = "UI_GameLanding_JetR_Glitch_Retro",
            file = "raiders-landing-sfx-jetr-glitch-retro.wav",
            frames = 109170,
            sampleRate = 48000,
            loopStart = 0,
            loopEnd = 109170,
        ),
        Asset(
            id = 0x3F2,
            symbol = "UI_GameLanding_JetR_Retro",
            file = "raiders-landing-sfx-jetr-retro.wav",
            frames = 22174,
            sampleRate = 48000,
            loopStart = 0,
            loopEnd = 22174,
        ),
        Asset(
            id = 0x3F3,
            symbol = "UI_GameLanding_Nice_Glitch_Retro",
            file = "raiders-landing-sfx-nice-glitch-retro.wav",
            frames = 52766,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3F4,
            symbol = "UI_GameLanding_Nice_Retro",
            file = "raiders-landing-sfx-nice-retro.wav",
            frames = 27116,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3F5,
            symbol = "UI_GameLanding_Reset_Retro",
            file = "raiders-landing-sfx-reset-retro.wav",
            frames = 34322,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3F6,
            symbol = "UI_GameLanding_Roll_Retro",
            file = "raiders-landing-sfx-roll-retro.wav",
            frames = 11760,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3F7,
            symbol = "UI_GameLanding_SquidLand_Retro",
            file = "raiders-landing-sfx-squidland-retro.wav",
            frames = 40824,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3F8,
            symbol = "UI_GameLanding_SquidSuperJump_Retro",
            file = "raiders-landing-sfx-squidsuperjump-retro.wav",
            frames = 40851,
            sampleRate = 48000,
            loopStart = -1,
            loopEnd = -1,
        ),
        Asset(
            id = 0x3F9,
            symbol = "UI_GameLanding_Wind_Retro",
            file = "raiders-landing-sfx-wind-retro.wav",
            frames = 75808,
            sampleRate = 48000,
            loopStart = 20416,
            loopEnd = 75808,
        ),
    )
}
