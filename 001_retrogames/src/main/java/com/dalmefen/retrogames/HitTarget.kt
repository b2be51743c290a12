/*
 * Pairs a labelled action with a rectangle; contains counts points on all four edges.
 */
package com.dalmefen.retrogames

data class HitTarget(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val label: String,
    val action: () -> Unit,
) {
    fun contains(px: Float, py: Float): Boolean =
        px >= x && px <= x + w && py >= y && py <= y + h
}
