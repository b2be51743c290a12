/*
 * Produces sound cues for a retro mining game: countdown frames and named events map to one-shot
 * effects, and movement, called once per update, keeps a looping voice matched to speed, gold,
 * drilling and result state. Effect ids are looked up by asset symbol. movement keeps key, active
 * and resultLatched across calls, so a change emits a stop cue for the old loop before the new
 * start cue.
 */
package com.dalmefen.retrogames

class OriginalMiningSounds(private val random: RecoveredRaidersSoundRandom) {
    constructor(seed: Int) : this(RecoveredRaidersSoundRandom(seed))

    data class Voice(val effect: Int, val loop: Boolean, val stopFrames: Int)

    /**
     * key is the plain selection used to detect changes; active is what actually plays, which may
     * be its glitch variant.
     */
    private var key: Voice? = null
    private var active: Voice? = null
    private var resultLatched = false

    fun countdown(frame: Int): SoundCue? = when (frame) {
        0 -> {
            random.choose(*floatArrayOf(1f))
            SoundCue(named("Countdown"))
        }

        40, 80 -> SoundCue(named("Countdown"))
        120 -> SoundCue(named("CountdownEnd"))
        else -> null
    }

    fun event(name: String): SoundCue = when (name) {
        "GetCoin" -> SoundCue(named(if (rare(0.05f)) "GetCoin_Glitch" else "GetCoin"))
        "MutekiBreak" -> SoundCue(named("MutekiBreak"))
        "GetIkura" -> SoundCue(named("GetIkura"))
        "Damage" -> {
            random.choose(*floatArrayOf(1f))
            SoundCue(named("Damage"))
        }

        else -> throw IllegalStateException("Unknown original Mining event: $name")
    }

    fun movement(speed: Float, gold: Boolean, drilling: Boolean, inResult: Boolean): List<SoundCue> {
        // Only the first result-state call gets through; later ones return nothing until a
        // non-result call clears the latch.
        if (inResult && resultLatched) return emptyList()
        resultLatched = inResult
        val next = select(speed, gold, drilling, inResult, false)
        val changed = next != key
        val cues = mutableListOf<SoundCue>()
        if (changed) {
            active?.takeIf { it.loop }?.let { cues += SoundCue(it.effect, stop = true, fadeFrames = it.stopFrames) }
            key = next
            active = when {
                next == null -> null
                // The glitch draw happens only when the selection changes, so a glitch voice lasts
                // until the next change.
                drilling && !gold && speed >= 13.5f -> select(speed, gold, drilling, inResult, rare(0.1f))
                else -> next
            }
        }
        // Looping voices are sent again on every call; result voices, whose loop is false, are
        // sent only when they start.
        active?.takeIf { changed || it.loop }?.let {
            cues += SoundCue(it.effect, loop = it.loop)
        }
        return cues
    }

    private fun rare(weight: Float) = random.choose(*floatArrayOf(1f, weight)) == 1

    companion object {
        val assets = RecoveredMiningSoundAssets.assets.associateBy { it.id }
        private val symbols = RecoveredMiningSoundAssets.assets.associateBy { it.symbol }

        private fun named(suffix: String) = symbols.getValue("UI_GameMining_${suffix}_Retro").id

        fun select(
            speed: Float,
            gold: Boolean,
            drilling: Boolean,
            inResult: Boolean,
            rare: Boolean
        ): Voice? {
            if (!(speed > 0f)) return null
            val level =
                if (speed < 4f) 0 else if (speed < 6f) 1 else if (speed < 8f) 2 else if (speed < 10f) 3
                else if (speed < 12f) 4 else if (speed < 13.5f) 5 else 6
            val word = if (gold) "Muteki" else if (drilling) "Drill" else "Move"
            // Example: speed 9 while drilling, not gold and not in result, gives level 3 and
            // symbol UI_GameMining_Drill_03_Retro.
            val suffix = word + "_" + (if (inResult) "Result_" else "") + level.toString().padStart(2, '0') +
                if (rare && drilling && !gold && level == 6 && !inResult) "_Glitch" else ""
            return Voice(named(suffix), !inResult, if (gold) 0 else 3)
        }
    }
}
