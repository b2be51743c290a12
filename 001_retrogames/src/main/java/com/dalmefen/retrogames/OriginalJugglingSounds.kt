/*
 * Chooses Juggling sound ids for countdown frames and named events, swapping some ids for a rare
 * alternative by a seeded random draw. Fever keeps its chosen looping id in feverEffect between
 * calls, so only a fever(false) after a fever(true) emits a stop cue. The companion turns
 * per-character flags into slide event names and decides when fever is active.
 */
package com.dalmefen.retrogames

import kotlin.random.Random

/**
 * The Juggling sound scheduler: variant choices and event chords.
 */
class OriginalJugglingSounds(seed: Int) {
    private val random = Random(seed xor 0x5457494E) // "TWIN"
    private var feverEffect: Int? = null

    /**
     * Picks rare with probability weight / (1 + weight), so weight 0.01 gives about 0.0099 and 0.1
     * about 0.091.
     */
    private fun variant(normal: Int, rare: Int, weight: Float): Int =
        if (random.nextFloat() < weight / (1f + weight)) rare else normal

    fun countdown(frame: Int): SoundCue? = when (frame) {
        0, 40, 80 -> SoundCue(801)
        120 -> SoundCue(800)
        else -> null
    }

    fun event(name: String): List<Int> = when (name) {
        "IkaSlide" -> listOf(809)
        "RobotSlide" -> listOf(812)
        "GetCoin" -> listOf(808)
        "GetBigCoin" -> listOf(807)
        "Perfect" -> listOf(815, 806)
        "anim_L_Ika_00-Toss_play" -> listOf(variant(811, 810, 0.02f / 2f))
        "anim_L_Robot_00-Toss_play" -> listOf(variant(814, 813, 0.02f / 2f))
        "Fall" -> listOf(variant(805, 804, 0.2f / 2f))
        else -> error("Unknown original Juggling event: $name")
    }

    /**
     * Starts the looping fever effect (keeping the one already chosen) or stops it.
     */
    fun fever(active: Boolean): List<SoundCue> = when {
        active -> listOf(SoundCue(feverEffect ?: variant(803, 802, 0.2f / 2f)
            .also { feverEffect = it }, loop = true))
        // Clearing feverEffect lets the next start draw a new variant.
        feverEffect != null -> {
            val stop = SoundCue(feverEffect!!, stop = true)
            feverEffect = null
            listOf(stop)
        }
        else -> emptyList()
    }

    companion object {
        val assets = RecoveredJugglingSoundAssets.assets.associateBy(RecoveredJugglingSoundAssets.Asset::id)
        fun slides(ika: Int, robot: Int) = buildList {
            if (ika == 1) add("IkaSlide")
            if (robot == 1) add("RobotSlide")
        }
        fun feverActive(eventActive: Boolean, normalModes: List<Int>) = eventActive ||
            normalModes.any { it != 0 }
    }
}
