/*
 * Maps game events to sound cues. event gives one-shot cues. jets and wind keep state between
 * calls, so they emit a looping cue on each call while active and one stop cue on the first call
 * after. tick counts down a delay that Reset starts.
 */
package com.dalmefen.retrogames

import kotlin.random.Random

class OriginalLandingSounds(seed: Int) {
    companion object {
        val assets = RecoveredLandingSoundAssets.assets.associateBy { it.id }
        fun jetEvents(mode: Int, mask: Int, enabled: Boolean, validR: Boolean, validL: Boolean): List<String> = buildList {
            listOf(Triple(32, "JetR", validR), Triple(4, "JetL", validL)).forEach { (bit, name, valid) ->
                val active = mode == 0 && mask and bit != 0
                // A start event fires only for a jet that is not already playing, and a stop event
                // only for one that is.
                if (active && enabled && !valid) add(name)
                if (!active && valid) add("stop$name")
            }
        }
        fun terrainEvent(kind: Int): String? = when (kind) { 1, 2, 4, 5 -> "Hit"; 3 -> "GetCoin"; 10 -> "Roll"; else -> null }
        fun inWind(kind: Int): Boolean = kind in 6..9
    }
    private val random: Random = Random(seed xor 0x4c414e44)
    // Picks the rare id with probability weight / (1 + weight).
    private fun variant(normal: Int, rare: Int, weight: Float): Int = if (random.nextFloat() < weight / (1f + weight)) rare else normal
    private var jetR: Int? = null
    private var jetL: Int? = null
    private var wind = false
    private var resetDelay = -1

    fun countdown(frame: Int): SoundCue? = when (frame) { 0, 40, 80 -> SoundCue(1002); 120 -> SoundCue(1001); else -> null }
    fun tick(): List<SoundCue> {
        // A value of -1 means no delay is pending. Reset sets 40, and the 40th tick after it
        // returns 1013 once and goes back to -1.
        if (resetDelay < 0) return emptyList()
        resetDelay--
        if (resetDelay == 0) {
            resetDelay = -1
            return listOf(SoundCue(1013))
        }
        return emptyList()
    }

    fun event(name: String): List<SoundCue> = when (name) {
        "ComeOn" -> listOf(SoundCue(1000))
        "Reset" -> {
            resetDelay = 40
            listOf(SoundCue(1003))
        }
        "GetCoin" -> listOf(SoundCue(1004))
        "Goal" -> listOf(SoundCue(1005))
        "Hit" -> listOf(SoundCue(1006))
        "Roll" -> listOf(SoundCue(1014, exclusive = true))
        "Nice" -> listOf(SoundCue(variant(1012, 1011, .1f)))
        "anim_JumpingIka_play" -> listOf(SoundCue(1016))
        "anim_LandingIka_play" -> listOf(SoundCue(1015))
        else -> error("Unknown original Landing event: $name")
    }

    fun jets(left: Boolean, right: Boolean): List<SoundCue> = buildList {
        // left sets bit 32, so it drives the JetR sound and right drives JetL. A jet counts as
        // playing while its stored id is non-null.
        val triggered = jetEvents(0, (if (left) 32 else 0) or (if (right) 4 else 0), true, jetR != null, jetL != null)
        fun jet(name: String, active: Boolean) {
            // The id is picked once at start, taking the rare id with probability 0.05/1.05 (about
            // 4.8%). It is kept until stop, so the loop and stop cues reuse it.
            if (name in triggered) if (name == "JetR") jetR = variant(1010, 1009, .05f) else jetL = variant(1008, 1007, .05f)
            val effect = if (name == "JetR") jetR else jetL
            if ("stop$name" in triggered) {
                add(SoundCue(checkNotNull(effect), stop = true))
                if (name == "JetR") jetR = null else jetL = null
            } else if (active) add(SoundCue(checkNotNull(effect), loop = true))
        }
        jet("JetR", left); jet("JetL", right)
    }

    fun wind(active: Boolean): List<SoundCue> {
        val was = wind
        wind = active
        return when {
            active -> listOf(SoundCue(1017, loop = true, loopStartSeconds = 0.42533333333333334))
            was -> listOf(SoundCue(1017, stop = true))
            else -> emptyList()
        }
    }
}
