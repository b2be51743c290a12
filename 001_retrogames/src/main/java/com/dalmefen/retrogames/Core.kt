/*
 * Maps each game id to its game object and to its sound-effect data. `createGame` builds a new
 * game from the settings and a seed. `effectAsset`, `effectIds` and `effectGain` turn an effect
 * number into an asset file name, the numbers a game uses, and a volume. In the `when` blocks of
 * `effectAsset` and `effectGain`, the first matching branch wins, so their order decides which
 * file or gain an id and number get.
 */
package com.dalmefen.retrogames

fun createGame(id: GameId, settings: Settings, seed: Int): Game = when (id) {
    GameId.FLAPPY -> FlappyGame(settings, seed)
    GameId.OMOK -> OmokGame(settings, seed)
    GameId.CARDS -> CardsGame(settings, seed)
    // TABLETURF is the only game that gets extra arguments, and its stage comes from the settings.
    GameId.TABLETURF -> TableturfGame(settings, seed, settings.tableturfStage, false, true)
    GameId.PLINKO -> PlinkoGame(settings, seed)
    GameId.JUMP -> JumpGame(settings, seed)
    GameId.RACER -> RacerGame(settings, seed)
    GameId.BALL -> BallGame(settings, seed)
    GameId.BEATZ -> BeatzSession(settings, seed)
    GameId.BEATZ2 -> Beatz2Session(settings, seed)
    GameId.MINING -> MiningGame(settings, seed)
    GameId.HOPPING -> HoppingGame(settings, seed)
    GameId.JUGGLING -> JugglingGame(settings, seed)
    GameId.LANDING -> LandingGame(settings, seed)
}

/**
 * Number ranges pick a family of sounds: for example, BEATZ 302 gives "beatz-confirm.wav" and
 * BEATZ2 503 gives music asset 3. An id whose map lacks the number falls through to later
 * branches, and ends at the generic effect file if nothing else matches.
 */
fun GameId.effectAsset(effect: Int): String = when {
    this == GameId.MINING && effect in OriginalMiningSounds.assets ->
        OriginalMiningSounds.assets.getValue(effect).file
    this == GameId.HOPPING && effect in OriginalHoppingSounds.assets ->
        OriginalHoppingSounds.assets.getValue(effect).file
    this == GameId.JUGGLING && effect in OriginalJugglingSounds.assets ->
        OriginalJugglingSounds.assets.getValue(effect).file
    this == GameId.LANDING && effect in OriginalLandingSounds.assets ->
        OriginalLandingSounds.assets.getValue(effect).file
    this == GameId.PLINKO -> PlinkoSoundCatalog.asset(effect)
    this == GameId.BEATZ2 && effect in 500..507 -> OriginalBeatz2Music.asset(effect - 500)
    // The list is indexed directly, so a FLAPPY effect outside 0..5 throws.
    this == GameId.FLAPPY -> listOf(
        "", "flappy-original-wing.wav", "flappy-original-point.wav",
        "flappy-original-hit.wav", "flappy-original-swooshing.wav", "flappy-original-die.wav",
    )[effect]
    this == GameId.BALL && effect in OriginalBallRules.sounds -> OriginalBallRules.sounds.getValue(effect)
    // JUMP looks up 212 and 213 in the BALL sound table.
    this == GameId.JUMP && effect in 212..213 -> OriginalBallRules.sounds.getValue(effect)
    this == GameId.CARDS && effect in OriginalCardsPresentation.soundAssets ->
        OriginalCardsPresentation.soundAssets.getValue(effect)
    this == GameId.OMOK && effect in OmokPresentation.soundAssets ->
        OmokPresentation.soundAssets.getValue(effect)
    this == GameId.RACER && effect in OriginalRacerRules.sounds ->
        "${OriginalRacerRules.sounds.getValue(effect)}.wav"
    this == GameId.BEATZ && effect in 301..303 -> listOf(
        "beatz-select.wav", "beatz-confirm.wav", "beatz-mode.wav",
    )[effect - 301]
    // The `!!` requires that every number in 400..419 has a percussion voice.
    this == GameId.BEATZ && effect in 400..419 -> OriginalBeatzPercussion.voice(effect)!!.asset
    // Every BEATZ number not matched above lands here, so 3 and any unknown number play the miss
    // sound.
    this == GameId.BEATZ -> when (effect) {
        1 -> "classic-MiniG_Nomal_A.wav"
        2 -> "classic-MGClear00.wav"
        4 -> "classic-MiniG_Nomal_B.wav"
        else -> "classic-MGMiss00.wav"
    }
    this in listOf(GameId.JUMP, GameId.RACER, GameId.BALL) -> when (effect) {
        1 -> "classic-MGShot00.wav"
        2 -> "classic-MGClear00.wav"
        else -> "classic-MGMiss00.wav"
    }
    else -> "effect${effect.coerceIn(1, 3)}.wav"
}

/**
 * These lists match the numbers that `effectAsset` handles for each game. BEATZ2 has only its
 * eight music numbers and none of the shared 1..4.
 */
fun GameId.effectIds(): List<Int> = when (this) {
    GameId.FLAPPY -> (1..5).toList()
    GameId.OMOK -> (1..4).toList() + OmokPresentation.soundAssets.keys
    GameId.CARDS -> (1..4).toList() + OriginalCardsPresentation.soundAssets.keys
    GameId.PLINKO -> (1..4).toList() + PlinkoSoundCatalog.ids
    GameId.JUMP -> (1..4).toList() + listOf(212, 213)
    GameId.RACER -> (1..4).toList() + OriginalRacerRules.sounds.keys
    GameId.BALL -> (1..4).toList() + OriginalBallRules.sounds.keys
    GameId.BEATZ -> (1..4).toList() + (301..303).toList() + (400..419).toList()
    GameId.BEATZ2 -> (500..507).toList()
    GameId.MINING -> (1..4).toList() + OriginalMiningSounds.assets.keys
    GameId.HOPPING -> (1..4).toList() + OriginalHoppingSounds.assets.keys
    GameId.JUGGLING -> (1..4).toList() + OriginalJugglingSounds.assets.keys
    GameId.LANDING -> (1..4).toList() + OriginalLandingSounds.assets.keys
    else -> (1..4).toList()
}

fun GameId.effectGain(effect: Int): Float = when {
    this == GameId.PLINKO -> PlinkoSoundCatalog.gain(effect)
    // Music is played at 80% of its catalogue gain, so a gain of 1 becomes 0.8.
    this == GameId.BEATZ2 && effect in 500..507 -> OriginalBeatz2Music.gain(effect - 500) * 0.8f
    this == GameId.BEATZ && effect in 400..419 -> OriginalBeatzPercussion.voice(effect)!!.gain
    // Numbers below 100 are the shared effects and are softened to 0.45 for every game except
    // FLAPPY. Unmatched numbers of 100 and above, and all FLAPPY effects, play at full gain.
    this != GameId.FLAPPY && effect < 100 -> 0.45f
    else -> 1f
}
