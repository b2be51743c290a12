/*
 * Immutable per-step input pairing a turn amount with an accelerate flag.
 */
package com.dalmefen.retrogames

data class RacerControl(val turn: Float, val accelerate: Boolean)
