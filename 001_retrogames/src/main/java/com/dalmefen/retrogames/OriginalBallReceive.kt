/*
 * Provides squared length and an inverse square root, which OriginalBallPlayer.receive uses to get
 * distance and direction together.
 */
package com.dalmefen.retrogames

import kotlin.math.sqrt

object OriginalBallReceive {
    fun squared(dx: Float, dy: Float): Float = (dx.toDouble() * dx + dy * dy).toFloat()

    fun inverseLength(squared: Float): Float {
        if (squared <= 0f) return 0f
        val seed = 1.0 / sqrt(squared.toDouble())
        // One Newton-Raphson refinement step of the inverse square root
        val base = (seed * seed).toFloat()
        val halfValue = (seed * 0.5f).toFloat()
        // Returns seed × (3 − seed² × s) / 2; zero or negative input gives 0.
        val correction = (3.0 - base.toDouble() * squared).toFloat()
        return correction * halfValue
    }
}
