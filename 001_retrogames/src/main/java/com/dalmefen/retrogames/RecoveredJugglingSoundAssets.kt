/*
 * Holds a fixed table of sixteen juggling sound effects, each with a numeric id, a symbol name, a
 * wav file and its playback facts.
 */
package com.dalmefen.retrogames

object RecoveredJugglingSoundAssets {
    /**
     * The duration in seconds is frames / sampleRate. For example, 24000 frames at 48000 Hz lasts
     * 0.5 s.
     */
    data class Asset(val id: Int, val symbol: String, val file: String, val frames: Int, val sampleRate: Int, val looping: Boolean)

    /**
     * The ids run from 800 to 815 with no gaps, and every entry is sampled at 48000 Hz. Only the
     * two drumroll entries, 802 and 803, loop. All other entries play once, and the longest of
     * these is the fever one-shot, which lasts exactly 2 s (96000 frames).
     */
    val assets = listOf(Asset(800, "UI_GameTwin_CountdownEnd_Retro", "raiders-juggling-sfx-countdownend-retro.wav", 67727, 48000, false), Asset(801, "UI_GameTwin_Countdown_Retro", "raiders-juggling-sfx-countdown-retro.wav", 16227, 48000, false), Asset(802, "UI_GameTwin_Drumroll_Glitch_Retro", "raiders-juggling-sfx-drumroll-glitch-retro.wav", 6052, 48000, true), Asset(803, "UI_GameTwin_Drumroll_Retro", "raiders-juggling-sfx-drumroll-retro.wav", 5956, 48000, true), Asset(804, "UI_GameTwin_Fall_Glitch_Retro", "raiders-juggling-sfx-fall-glitch-retro.wav", 47974, 48000, false), Asset(805, "UI_GameTwin_Fall_Retro", "raiders-juggling-sfx-fall-retro.wav", 22724, 48000, false), Asset(806, "UI_GameTwin_Fever_Oneshot_Retro", "raiders-juggling-sfx-fever-oneshot-retro.wav", 96000, 48000, false), Asset(807, "UI_GameTwin_GetBigCoin_Retro", "raiders-juggling-sfx-getbigcoin-retro.wav", 66491, 48000, false), Asset(808, "UI_GameTwin_GetCoin_Retro", "raiders-juggling-sfx-getcoin-retro.wav", 37163, 48000, false), Asset(809, "UI_GameTwin_IkaSlide_Retro", "raiders-juggling-sfx-ikaslide-retro.wav", 6218, 48000, false), Asset(810, "UI_GameTwin_IkaToss_Glitch_Retro", "raiders-juggling-sfx-ikatoss-glitch-retro.wav", 37534, 48000, false), Asset(811, "UI_GameTwin_IkaToss_Retro", "raiders-juggling-sfx-ikatoss-retro.wav", 24000, 48000, false), Asset(812, "UI_GameTwin_RobotSlide_Retro", "raiders-juggling-sfx-robotslide-retro.wav", 7800, 48000, false), Asset(813, "UI_GameTwin_RobotToss_Glitch_Retro", "raiders-juggling-sfx-robottoss-glitch-retro.wav", 44454, 48000, false), Asset(814, "UI_GameTwin_RobotToss_Retro", "raiders-juggling-sfx-robottoss-retro.wav", 24000, 48000, false), Asset(815, "UI_GameTwin_Whistle_Retro", "raiders-juggling-sfx-whistle-retro.wav", 74357, 48000, false))
}
