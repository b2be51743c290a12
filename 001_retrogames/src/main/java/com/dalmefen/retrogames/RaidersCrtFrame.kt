/*
 * Sets blur and offset scale, scanline origin and profile.
 */
package com.dalmefen.retrogames

data class RaidersCrtFrame(
    val texelSize: Float,
    val originY: Float,
    val profile: RaidersCrtProfile = RaidersCrt.approximate,
)
