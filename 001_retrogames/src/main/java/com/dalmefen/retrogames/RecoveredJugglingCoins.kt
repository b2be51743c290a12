package com.dalmefen.retrogames

/** Coin-state helpers for the Juggling game. */
object RecoveredJugglingCoins {

  const val NORMAL_SCORE = 15
  const val RARE_SCORE = 100

  /** Base coin size before scaling. */
  const val BODY_SIZE = 165.0f

  /** Downward speed change per step. */
  const val GRAVITY = 0.08f

  /** Result of a clear check: the new pending flag, whether it was perfect and the coins born. */
  data class Clear(val pending: Boolean, val perfect: Boolean, val births: List<Birth>)

  /** Rare-slot index and initial x position of a newly born coin. */
  data class Birth(val slot: Int, val x: Float)

  /** Empty slots are state 0; newly born rare coins are set to state 3. */
  fun clear(
    pending: Boolean,
    misses: Int,
    normalModes: List<Int>,
    rareModes: List<Int>,
  ): Clear {
    /**
     * Only resolves once pending is set and every normal slot is 0; any miss clears pending with
     * no births and no perfect.
     */
    if (pending && normalModes.none { it != 0 }) {
      if (misses != 0) return Clear(false, false, emptyList())
      val remaining = rareModes.toMutableList()
      val births = mutableListOf<Birth>()
      // At most two births, x=-320 first, each taking the lowest empty rare slot; with one free
      // slot only -320 is born, and perfect stays true even with none.
      for (x in listOf(-320.0f, 320.0f)) {
        val slot = remaining.indexOfFirst { it == 0 }
        if (slot >= 0) {
          remaining[slot] = 3
          births += Birth(slot, x)
        }
      }
      return Clear(false, true, births)
    }
    return Clear(pending, false, emptyList())
  }

  /** Spawn center y = size * scale * 0.5 + 480. */
  fun birthY(height: Float = BODY_SIZE, scale: Float = 1f, base: Float = 1f): Float =
    height * (base * scale) * 0.5f + 480f

  /**
   * True once 0.5 * scaled height + center y falls below -480.
   */
  fun missed(
    y: Float,
    height: Float = BODY_SIZE,
    scale: Float = 1f,
    base: Float = 1f,
  ): Boolean =
    RecoveredRaidersMath.fused(height * (base * scale), 0.5f, y) < -480f

  /** Collision width: 120 for rare coins, 70 for ordinary ones. */
  fun width(rare: Boolean): Float = if (rare) 120f else 70f

  /** Moves by the vertical speed, then applies gravity. */
  fun step(x: Float, y: Float, velocity: Float): Step =
    Step(x + 0f, y + velocity, velocity - GRAVITY)

  /**
   * Position uses the speed from before gravity: step(0, 0, 1) gives y=1 and velocity 0.92.
   */
  data class Step(val x: Float, val y: Float, val velocity: Float)
}
