/*
 * Groups a resolved board's cells with its special-owner map, charged set and points array.
 */
package com.dalmefen.retrogames

data class TurfResolution(
    val board: IntArray,
    val specialOwners: Map<Int, Int>,
    val charged: Set<Int>,
    val points: IntArray
)
