/*
 * Maps sound effect ids to asset file names, playback gain and voice counts. Unknown ids fall back
 * to the UI effect through canonical, so every lookup yields a listed file.
 */
package com.dalmefen.retrogames

object PlinkoSoundCatalog {
    const val PIN_START = 800; const val PIN_LAST = 807; const val GOLD = 808; const val SPLIT = 812
    const val PURCHASE = 816; const val UI = 819; const val BUCKET_START = 820; const val BUCKET_LAST = 835
    val ids = (PIN_START..PIN_LAST).toList() + listOf(GOLD, SPLIT, PURCHASE, UI) + (BUCKET_START..BUCKET_LAST).toList()
    /**
     * Wraps any index, negatives included, onto the eight pin sounds; pin(-1) gives 807.
     */
    fun pin(index: Int) = PIN_START + index.mod(PIN_LAST - PIN_START + 1)
    /**
     * Multipliers below 1 use the first bucket sound and those above 16 reuse the last.
     */
    fun bucket(multiplier: Int) = BUCKET_START + (multiplier.coerceAtLeast(1) - 1).coerceAtMost(BUCKET_LAST - BUCKET_START)
    private fun canonical(effect: Int) = if (effect in ids) effect else UI
    fun asset(effect: Int): String = when (val id = canonical(effect)) {
        in PIN_START..PIN_LAST -> "plinko-idle-pin-${id - PIN_START}.wav"
        in BUCKET_START..BUCKET_LAST -> "plinko-idle-bucket-${id - BUCKET_START + 1}.wav"
        GOLD -> "plinko-idle-gold.wav"; SPLIT -> "plinko-idle-split.wav"; PURCHASE -> "plinko-idle-purchase.wav"
        else -> "plinko-idle-ui.wav"
    }
    fun gain(effect: Int): Float = when (canonical(effect)) {
        in PIN_START..PIN_LAST -> 0.20f; UI -> 0.30f; else -> 0.42f
    }
    fun voices(effect: Int): Int = when (canonical(effect)) { in PIN_START..PIN_LAST -> 4; else -> 2 }
}
