/*
 * Derives list layout metrics from screen size, fitting as many rows as the space between header
 * and footer allows.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

data class PresentationLayout(val width: Float, val height: Float, val round: Boolean) {
    val rowHeight = minOf(48f, maxOf(36f, height * .12f)); val rowGap = 8f
    val headerY = minOf(64f, height * .2f); val listTop = headerY + 26f
    val capacity = maxOf(1, ((height - listTop - 82f) / (rowHeight + rowGap)).toInt())
    val footerY = minOf(height - 62f, listTop + capacity * (rowHeight + rowGap) + 2f)
    fun rowWidth(y: Float, h: Float): Float {
        if (!round) return minOf(560f, (width - 40f).coerceAtLeast(40f))
        // On round screens width is the circle chord at the row edge farther from center, minus 8;
        // rows near the rim shrink to zero.
        val r = minOf(width, height) * .5f - 10f
        val far = maxOf(abs(y - height * .5f), abs(y + h - height * .5f))
        return (2f * sqrt(maxOf(0f, r * r - far * far)) - 8f).coerceAtLeast(0f)
    }
}
