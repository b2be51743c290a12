/*
 * Moves a sprite back and forth across 120 units centred on an anchor, mirrored while heading
 * right, and cycles it through three frames. At zero seconds the phase is 60, so x equals
 * anchor.x.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object ObservedLandingFish {
    data class State(
        val x: Float,
        val y: Float,
        val mirrored: Boolean,
    )

    fun gate(anchor: OriginalLandingMaps.Point, seconds: Float): State {
        val phase = (60f + seconds.coerceAtLeast(0f) * SPEED) % 240f
        return State(anchor.x - 60f + abs(phase - 120f), anchor.y, phase >= 120f)
    }

    fun pose(ticks: Long): Int =
        when ((ticks.coerceAtLeast(0L) % 23).toInt()) {
            in 0..7 -> 0
            in 8..15 -> 1
            else -> 2
        }

    const val SPEED = 19.5f
}
