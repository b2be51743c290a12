/*
 * Immutable pairing of a strip index with a target point vector.
 */
package com.dalmefen.retrogames

data class RacerGuidance(val strip: Int, val target: RacerVector)
