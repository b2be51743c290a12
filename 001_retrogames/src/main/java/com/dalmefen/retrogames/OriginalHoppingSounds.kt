/*
 * Maps Hopping countdown frames and named game events to sound ids, drawing every random choice
 * from one generator seeded from the constructor seed. Whether the countdown is altered is decided
 * once at construction; altered countdowns change the last two ids and give each cue a random
 * pitch in [0.95, 1.05).
 */
package com.dalmefen.retrogames

import kotlin.random.Random

/**
 * The Hopping sound scheduler. The optional stage-ready glitch deliberately shifts
 * the countdown phonemes and pitch slightly.
 */
class OriginalHoppingSounds(seed: Int) {
    private val random = Random(seed xor 0x534658) // "SFX"
    /**
     * Must stay after random, because it takes that generator's first draw; later draws depend on
     * call order.
     */
    private val readyGlitch = glitch()
    private fun glitch() = random.nextFloat() < 1f / 11f

    fun countdown(frame: Int): SoundCue? = when (frame) {
        0, 40 -> SoundCue(704, if (readyGlitch) 0.95f + random.nextFloat() * (1.05f - 0.95f) else 1f)
        80 -> SoundCue(if (readyGlitch) 703 else 704, if (readyGlitch) 0.95f + random.nextFloat() * (1.05f - 0.95f) else 1f)
        120 -> SoundCue(if (readyGlitch) 701 else 702, if (readyGlitch) 0.95f + random.nextFloat() * (1.05f - 0.95f) else 1f)
        else -> null
    }

    /**
     * Unknown names throw IllegalStateException, and FallRecovery draws a fresh 1-in-11 choice on
     * each call.
     */
    fun event(name: String): Int = when (name) {
        "JumpLarge" -> 714
        "Jump" -> 715
        "Hop" -> 712
        "GetIkura" -> 711
        "GetCoin" -> 710
        "Away" -> 700
        "FallWing" -> 709
        "FallSaucer" -> 709
        "anim_L_Ika_00-Damage_play" -> 713
        "anim_L_Ika_00-FallRecovery_play" -> if (glitch()) 707 else 708
        "anim_L_Robot_00-Damage_play" -> 717
        "CrushSmall" -> 706
        "CrushLeg" -> 705
        "MutekiEnd" -> 716
        else -> error("Unknown original Hopping event: $name")
    }

    companion object {
        val assets = RecoveredHoppingSoundAssets.assets.associateBy(RecoveredHoppingSoundAssets.Asset::id)
    }
}
