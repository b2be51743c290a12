package com.dalmefen.retrogames

object OriginalCardsOpening {
    const val STAGGER_SECONDS = 0.2024f
    const val CYCLE_SECONDS = 1.84f
    const val FACE_READY_SECONDS = 0.736f
    private const val HALF_TURN_FRACTION = 0.2f
    data class Frame(val face: Boolean, val width: Float)
    /**
     * Three cards last 2 × 0.2024 + 1.84 = 2.2448 s; zero or one card last one cycle.
     */
    fun duration(count: Int) = (count - 1).coerceAtLeast(0) * STAGGER_SECONDS + CYCLE_SECONDS

    // Age is the fraction of the cycle: the back turns away, the face turns in,
    // stays, turns away again and the back returns.
    fun frame(elapsed: Float, index: Int): Frame {
        // Each card begins one stagger later than the previous one.
        val age = (elapsed - index * STAGGER_SECONDS) / CYCLE_SECONDS
        return when {
            age < 0f || age >= 0.999999f -> Frame(false, 1f)
            // Age is a cycle fraction, so each turn spans 0.2 of the cycle.
            age < 0.2f -> Frame(false, 1f - age / HALF_TURN_FRACTION)
            age < 0.4f -> Frame(true, (age - 0.2f) / HALF_TURN_FRACTION)
            age < 0.6f -> Frame(true, 1f)
            age < 0.8f -> Frame(true, 1f - (age - 0.6f) / HALF_TURN_FRACTION)
            else -> Frame(false, (age - 0.8f) / HALF_TURN_FRACTION)
        }
    }
}
