/*
 * Holds the app's user settings, loading each one from Storage under a "settings."-prefixed key at
 * construction and clamping numbers into their allowed ranges. The UI works by index: labels()
 * builds the option texts, rows() picks which indices a game shows, and cycle() advances the
 * setting at that same index and writes it back. The select methods store menu choices for
 * Tableturf, the rhythm games and card size. modeKey() turns the current choices into a per-game
 * leaderboard key that bestScore() uses, and snapshot() builds a separate copy backed by memory
 * storage.
 */
package com.dalmefen.retrogames

class Settings(private val storage: Storage) {
    val tableturfDecks = TableturfDeckLibrary(storage)
    /**
     * Properties initialize in declaration order, so difficulty is ready before tableturfLevel
     * uses it as its fallback. A stored value outside 0..2 is clamped, e.g. 5 becomes 2.
     */
    var difficulty: Int = int("difficulty", 1).coerceIn(0, 2)
        private set
    var tableturfOpponent: Int = int("tableturfOpponent", 0).coerceIn(0, 18)
        private set
    var tableturfLevel: Int = int("tableturfLevel", difficulty).coerceIn(0, 2)
        private set
    var tableturfStage: Int = int("tableturfStage", 0).coerceIn(0, 7)
        private set
    /**
     * Boolean settings count as on only when the stored number is exactly 1. Any other number
     * means off, and a missing or unreadable value falls back to the default given here.
     */
    var sound: Boolean = int("sound", 1) == 1
        private set
    var haptics: Boolean = int("haptics", 1) == 1
        private set
    // Null until the user has explicitly chosen a tilt setting.
    private var tiltPreference: Boolean? = storage.read("settings.tilt")?.let {
        // Any stored text other than "1" or "0" is treated the same as no choice.
        when (it) {
            "1" -> true
            "0" -> false
            else -> null
        }
    }
    /**
     * Until a choice is stored, tilt starts off and may later be switched by applyTiltDefault.
     */
    var tilt: Boolean = tiltPreference ?: false
        private set
    var sensitivity: Int = int("sensitivity", 1).coerceIn(0, 2)
        private set
    var ai: Boolean = int("ai", 1) == 1
        private set
    var strictOmok: Boolean = int("strictOmok", 1) == 1
        private set
    var cardSize: Int = int("cardSize", 0).coerceIn(0, 2)
        private set
    /**
     * fps is not read from storage, so it starts at 0 on every construction, which labels() shows
     * as 60.
     */
    var fps: Int = 0
        private set
    /**
     * Offset steps are 25 ms each, so the range -3..3 covers -75 to +75 ms.
     */
    var latency: Int = int("latency", 0).coerceIn(-3, 3)
        private set
    var touchMode: Int = int("touchMode", 2).coerceIn(0, 2)
        private set
    var sourcePresentation: Boolean = int("sourcePresentation", 0) == 1
        private set
    var rhythmLoop: Boolean = int("rhythmLoop", 1) == 1
        private set
    var rhythmTrack: Int = int("rhythmTrack", 0).coerceIn(0, 30)
        private set
    var beatz2Track: Int = int("beatz2Track", 0).coerceIn(0, 41)
        private set
    var beatz2Mode: Int = int("beatz2Mode", 0).coerceIn(-1, 1)
        private set
    val tiltConfigured: Boolean get() = tiltPreference != null

    // Follows sensor availability only while no explicit tilt choice has been stored.
    fun applyTiltDefault(available: Boolean) {
        if (!tiltConfigured) tilt = available
    }

    /**
     * Storing a non-null preference makes tiltConfigured true, which stops applyTiltDefault from
     * overriding the choice afterwards.
     */
    fun setTilt(enabled: Boolean) {
        tiltPreference = enabled
        tilt = enabled
        storage.write("settings.tilt", if (enabled) "1" else "0")
    }
    var flappyReferenceRendering: Boolean = int("flappyReferenceRendering", 1) == 1
        private set
    var raidersCrt: Boolean = int("raidersCrt", 0) == 1
        private set
    /**
     * Each entry's position in this list is the index that rows() and cycle() use, so entries must
     * not be reordered. The rhythm rows at 11 and 12 exist only when id is BEATZ, and the touch
     * row's third wording changes for MINING.
     */
    fun labels(id: GameId? = null): List<String> = listOf(
        "Difficulty  ·  " + listOf("Relaxed", "Normal", "Hard")[difficulty], "Sound  ·  " + if (sound) "On" else "Off",
        "Haptics  ·  " + if (haptics) "On" else "Off",
        "Tilt controls  ·  " + if (tilt) "On" else "Off",
        "Tilt sensitivity  ·  " + listOf("Low", "Medium", "High")[sensitivity],
        "Board opponent  ·  " + if (ai) "Computer" else "Pass & play",
        "Omok rules  ·  " + if (strictOmok) "Double-three" else "Freestyle",
        "Cards  ·  " + listOf("4 × 3", "5 × 4", "6 × 5")[cardSize],
        "Frame rate  ·  " + if (fps == 0) "60" else "30",
        "Audio offset  ·  ${latency * 25} ms",
        "Touch  ·  " + listOf("Invisible regions", "Split hold", if (id == GameId.MINING) "Drag / hold to drill" else "Hold + drag / tilt")[touchMode],
    ) + if (id == GameId.BEATZ) listOf(
        "Track  ·  ${rhythmTrack + 1}: ${OriginalBeatzTracks.all[rhythmTrack].title}",
        "Playback  ·  " + if (rhythmLoop) "Repeat" else "One cycle",
    ) else emptyList()
    /**
     * index is a labels() position or one of the extra rows 13 to 15 from rows(). Tilt and rows 13
     * to 15 write only their own key and return; every other branch falls through to the batch
     * write below.
     */
    fun cycle(index: Int) {
        if (index == 3) {
            setTilt(!tilt)
            return
        } else when (index) {
            0 -> difficulty = (difficulty + 1) % 3
            1 -> sound = !sound
            2 -> haptics = !haptics
            4 -> sensitivity = (sensitivity + 1) % 3
            5 -> ai = !ai
            6 -> strictOmok = !strictOmok
            7 -> cardSize = (cardSize + 1) % 3
            // Wraps from +3 straight to -3, so repeated taps walk -3..3 in a loop.
            9 -> latency = if (latency == 3) -3 else latency + 1
            10 -> touchMode = (touchMode + 1) % 3
            else -> if (index == 15) {
                sourcePresentation = !sourcePresentation
                storage.write("settings.sourcePresentation", if (sourcePresentation) "1" else "0")
                return
            } else if (index == 14) {
                raidersCrt = !raidersCrt
                storage.write("settings.raidersCrt", if (raidersCrt) "1" else "0")
                return
            } else if (index == 13) {
                flappyReferenceRendering = !flappyReferenceRendering
                storage.write("settings.flappyReferenceRendering", if (flappyReferenceRendering) "1" else "0")
                return
            } else if (index == 11) rhythmTrack = (rhythmTrack + 1) % 31
            else if (index == 12) rhythmLoop = !rhythmLoop
        }
        // Rewrites the whole group of general keys after any change, so every stored value matches
        // memory, not only the one that changed.
        listOf(
            "difficulty" to difficulty, "sound" to if (sound) 1 else 0, "haptics" to if (haptics) 1 else 0,
            "sensitivity" to sensitivity, "ai" to if (ai) 1 else 0, "strictOmok" to if (strictOmok) 1 else 0,
            "cardSize" to cardSize, "fps" to fps, "latency" to latency, "touchMode" to touchMode,
            "rhythmTrack" to rhythmTrack, "rhythmLoop" to if (rhythmLoop) 1 else 0,
        ).forEach { (k, v) -> storage.write("settings.$k", v.toString()) }
    }
    /**
     * Clamps first, then writes only if the value differs; e.g. 7 becomes 2 and is skipped when
     * cardSize is already 2.
     */
    fun selectCardSize(size: Int) = "cardSize".let { key ->
        size.coerceIn(0, 2).let { if (cardSize != it) { cardSize = it; storage.write("settings.$key", it.toString()) } } }
    fun selectTableturf(
        opponent: Int,
        level: Int,
        stage: Int,
    ) {
        val values = listOf(
            "tableturfOpponent" to opponent.coerceIn(0, 18),
            "tableturfLevel" to level.coerceIn(0, 2),
            "tableturfStage" to stage.coerceIn(0, 7),
        )
        // Nothing is assigned or written when all three clamped values already match the current
        // ones.
        if (tableturfOpponent == values[0].second && tableturfLevel == values[1].second &&
            tableturfStage == values[2].second
        ) return
        tableturfOpponent = values[0].second
        tableturfLevel = values[1].second
        tableturfStage = values[2].second
        values.forEach { (key, value) -> storage.write("settings.$key", value.toString()) }
    }
    fun selectRhythm(track: Int, mode: Int) {
        rhythmTrack = track.coerceIn(0, 30)
        storage.write("settings.rhythmTrack", rhythmTrack.toString())
        // Only modes 1 and 2 change difficulty; 0 or any other mode leaves it as it is.
        if (mode in 1..2) {
            difficulty = mode
            storage.write("settings.difficulty", mode.toString())
        }
    }
    fun selectBeatz2(track: Int, mode: Int) {
        beatz2Track = track.coerceIn(0, 41)
        beatz2Mode = mode.coerceIn(-1, 1)
        storage.write("settings.beatz2Track", beatz2Track.toString())
        storage.write("settings.beatz2Mode", beatz2Mode.toString())
    }

    /**
     * Each pair holds the index cycle() accepts together with its label text. The BEATZ list can
     * use 12 because labels(BEATZ) appends the rhythm rows. Flappy, CRT-capable games and the two
     * rhythm games each get one extra row, checked in that order.
     */
    fun rows(id: GameId): List<Pair<Int, String>> {
        // This when has no else branch, so every GameId must be listed here.
        val common = when (id) {
            GameId.OMOK -> listOf(5, 6, 3, 1, 2)
            GameId.CARDS -> listOf(5, 7, 0, 3, 1, 2)
            GameId.JUMP, GameId.RACER, GameId.BALL -> listOf(10, 3, 1, 2)
            GameId.BEATZ -> listOf(9, 12, 1, 2)
            GameId.BEATZ2 -> listOf(1, 2)
            GameId.MINING, GameId.HOPPING -> listOf(0, 10, 3, 1, 2)
            GameId.JUGGLING -> listOf(0, 3, 1, 2); GameId.LANDING -> listOf(3, 1, 2)
            GameId.TABLETURF -> listOf(3, 1, 2); GameId.PLINKO -> listOf(1, 2); GameId.FLAPPY -> listOf(1, 2)
        }
        val labels = labels(id)
        return common.map { it to labels[it] } +
            if (id == GameId.FLAPPY) listOf(13 to "Reference renderer  ·  " + if (flappyReferenceRendering) "On" else "Off")
            else if (RaidersCrt.isSupported(id)) listOf(14 to "CRT display  ·  " + if (raidersCrt) "On" else "Off")
            else if (id == GameId.BEATZ || id == GameId.BEATZ2) listOf(15 to "Screen style  ·  " + if (sourcePresentation) "Original" else "Watch")
            else emptyList()
    }
    /**
     * Leaderboard entries are grouped by this key, so different option combinations keep separate
     * scores. For example, BEATZ with track 4, difficulty 0 and looping gives
     * "original-v5-track4-mode1-repeat", because only difficulty 2 maps to mode 2. Every GameId
     * has its own branch, so the trailing else only serves a null id. With difficulty 1, a
     * computer opponent, strict rules and cardSize 0, it gives "1-cpu-strict-0".
     */
    fun modeKey(id: GameId? = null): String = when (id) {
        GameId.OMOK -> "${if (ai) "cpu" else "local"}-${if (strictOmok) "strict" else "free"}"
        GameId.CARDS -> "cards-original-v1-size$cardSize-${if (ai) "cpu" else "local"}-$difficulty"
        GameId.JUMP -> "v272-jump-scoring-v2"
        GameId.RACER -> "v272-racer-scene-v2"
        GameId.BALL -> "v272-ball-scene-v3"
        GameId.BEATZ -> "original-v5-track$rhythmTrack-mode${if (difficulty == 2) 2 else 1}-${if (rhythmLoop) "repeat" else "once"}"
        GameId.BEATZ2 -> Beatz2Session.key(beatz2Track, beatz2Mode)
        GameId.MINING -> "mining-native-scene-v6-d$difficulty"
        GameId.HOPPING -> "hopping-native-scene-v8-d$difficulty"
        GameId.JUGGLING -> "juggling-native-v4-d$difficulty"; GameId.LANDING -> "landing-native-v3"
        // Combines the stage id, the selected deck key, the opponent id and a one-based level, so
        // stored levels 0..2 appear as lv1..lv3.
        GameId.TABLETURF -> "tableturf-1.1.0-npcs-v4-${OriginalTableturfBoards.stages[tableturfStage].id}-${tableturfDecks.selectedKey}-${OriginalTableturfOpponents.all[tableturfOpponent].id}-lv${tableturfLevel + 1}"
        GameId.PLINKO -> "plinko-idle-v1"; GameId.FLAPPY -> "android-1.3-original-v1"
        else -> "$difficulty-${if (ai) "cpu" else "local"}-${if (strictOmok) "strict" else "free"}-$cardSize" +
            if (id == GameId.BEATZ) "-original-v3-track$rhythmTrack-${if (rhythmLoop) "repeat" else "once"}" else ""
    }
    /**
     * Takes the first entry stored under this game and its current mode key, raises a negative
     * score to 0, and returns 0 when there is no entry.
     */
    internal fun bestScore(id: GameId): Int = Leaderboards(storage).entries(id.id, modeKey(id)).firstOrNull()?.score?.coerceAtLeast(0) ?: 0
    /**
     * A missing key and text that is not an integer both yield the fallback.
     */
    private fun int(key: String, fallback: Int) = storage.read("settings.$key")?.toIntOrNull() ?: fallback
    /**
     * The memory storage is filled inside also before the constructor reads it, so the copy starts
     * with these values and later changes to either object do not reach the other. Tilt is written
     * as 1 or 0, so the copy always reports tiltConfigured as true.
     */
    fun snapshot() = Settings(MemoryStorage().also { memory ->
        listOf("difficulty" to difficulty, "sound" to if (sound) 1 else 0, "haptics" to if (haptics) 1 else 0, "tilt" to if (tilt) 1 else 0,
            "sensitivity" to sensitivity, "ai" to if (ai) 1 else 0, "strictOmok" to if (strictOmok) 1 else 0,
            "cardSize" to cardSize, "fps" to fps, "latency" to latency, "touchMode" to touchMode,
            "rhythmTrack" to rhythmTrack, "rhythmLoop" to if (rhythmLoop) 1 else 0).forEach { (k, v) -> memory.write("settings.$k", "$v") }
        listOf("tableturfOpponent" to tableturfOpponent, "tableturfLevel" to tableturfLevel,
            "tableturfStage" to tableturfStage).forEach { (k, v) -> memory.write("settings.$k", v.toString()) }
        memory.write("settings.beatz2Track", beatz2Track.toString())
        memory.write("settings.beatz2Mode", beatz2Mode.toString())
        // Deck data goes into the same memory storage through the library's own copyTo.
        tableturfDecks.copyTo(memory)
        memory.write("settings.flappyReferenceRendering", if (flappyReferenceRendering) "1" else "0")
        memory.write("settings.raidersCrt", if (raidersCrt) "1" else "0")
        memory.write("settings.sourcePresentation", if (sourcePresentation) "1" else "0")
    })
}
