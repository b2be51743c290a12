package com.dalmefen.retrogames

/**
 * Pairs a strip index with a target point.
 */
internal data class RacerGuidance(val strip: Int, val target: RacerVector)
