/*
 * Mutable racer body holding position and velocity vectors, a state starting at RACING, and
 * counters.
 */
package com.dalmefen.retrogames

data class RacerContactBody(
    var position: RacerVector,
    var velocity: RacerVector,
    var state: RacerBodyState = RacerBodyState.RACING,
    var eaten: Int = 0,
    var item: Int = -1,
    var eatEffectTicks: Int = 0
)
