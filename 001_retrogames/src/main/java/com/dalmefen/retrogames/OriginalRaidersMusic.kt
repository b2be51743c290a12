/*
 * Picks the stage track a running minigame should stream by checking the game's concrete type.
 * Landing is chosen by its music mode alone, while mining, hopping and juggling need both the PLAY
 * phase and musicStarted. Gold variants are chosen from the native actor's gold flag or the world
 * animation's squidMode. Any other object, or a game in another state, gives null, which means
 * silence.
 */
package com.dalmefen.retrogames

/** Stage music tracks of the raiders minigames. */
object OriginalRaidersMusic {
    val mining = TableturfMusicTrack("raiders-mining-stage.flac", 48000, 3562098, 378947)
    val hopping = TableturfMusicTrack("raiders-hopping-stage.flac", 48000, 2773331, 0)
    val juggling = TableturfMusicTrack("raiders-juggling-stage.flac", 48000, 2526963, 0)
    val landing = TableturfMusicTrack("raiders-landing-stage.flac", 48000, 3113510, 0)
    val hoppingGold = TableturfMusicTrack("raiders-hopping-gold.flac", 48000, 288000, 0)
    val miningGold = TableturfMusicTrack("raiders-mining-gold.flac", 48000, 288000, 0)
    val landingGoal = TableturfMusicTrack("raiders-landing-goal.flac", 48000, 67765, -1)

    /** The stage music the running game should be streaming, or null for silence. */
    fun track(game: Any?): TableturfMusicTrack? = when (game) {
        is LandingGame -> when (game.musicMode) {
            // Landing music mode 5 streams the stage track and mode 6 the goal track; every other
            // mode value is silent.
            5 -> landing
            6 -> landingGoal
            else -> null
        }
        is MiningGame -> if (game.phase != MiningGame.Phase.PLAY ||
            !game.musicStarted) null else if (game.nativeActor.gold) miningGold else mining
        is HoppingGame -> if (game.phase != HoppingGame.Phase.PLAY ||
            !game.musicStarted) null else
            if (game.nativeWorld.animation?.squidMode == 3) hoppingGold else hopping
        is JugglingGame -> if (game.phase != JugglingGame.Phase.PLAY ||
            !game.musicStarted) null else juggling
        else -> null
    }
}
