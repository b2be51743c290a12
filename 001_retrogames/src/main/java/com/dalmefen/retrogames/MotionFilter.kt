/*
 * Smooths tilt input toward its target at a rate set by the real time between samples. The first
 * sample after reset assumes 1/60 s, and later gaps are clamped to 0 to 0.1 s. Only the returned
 * pair is clamped to [-1, 1], not the stored state.
 */
package com.dalmefen.retrogames

import kotlin.math.exp

/** Tilt motion exponential lowpass. */
class MotionFilter(private val timeConstant: Float = 0.025f) {
    var x = 0f; private set
    var y = 0f; private set
    private var previous: Double? = null
    fun reset() { x = 0f; y = 0f; previous = null }
    fun sample(targetX: Float, targetY: Float, seconds: Double): Pair<Float, Float> {
        val last = previous
        previous = seconds
        val dt = if (last == null) 1f / 60f else (seconds - last).toFloat().coerceIn(0f, .1f)
        // With dt 1/60 and time constant 0.025, alpha = 1 - exp(-0.667), about 0.49, so each
        // sample closes about half the gap.
        val alpha = 1f - exp(-dt / timeConstant)
        x += (targetX - x) * alpha
        y += (targetY - y) * alpha
        return x.coerceIn(-1f, 1f) to y.coerceIn(-1f, 1f)
    }
}
