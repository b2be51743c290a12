/*
 * Fixed juggling reward values: crystal score, respawn hold ticks and respawn height.
 */
package com.dalmefen.retrogames

object ObservedJugglingRewards {
    const val CRYSTAL_SCORE = 0x0f
    const val RESPAWN_HOLD_TICKS = 170
    const val RESPAWN_Y = 63.75f
}
