/*
 * Records one card placed at grid cell x, y with a rotation; special is false unless set.
 */
package com.dalmefen.retrogames

data class TurfPlacement(
    val card: TurfCard,
    val x: Int,
    val y: Int,
    val rotation: Int,
    val special: Boolean = false
)
