/*
 * Gives the RGB color, 0 to 255 per channel, of each of the 16 block rows; quads indexes it by
 * row, with row 0 at the lowest y, and divides each channel by 255.
 */
package com.dalmefen.retrogames

object OriginalBeatzSpectrumPalette {
    val rgb: Array<IntArray> = arrayOf(
        intArrayOf(0, 64, 255),
        intArrayOf(159, 64, 192),
        intArrayOf(159, 64, 192),
        intArrayOf(255, 64, 192),
        intArrayOf(255, 64, 192),
        intArrayOf(255, 64, 192),
        intArrayOf(159, 255, 0),
        intArrayOf(159, 255, 0),
        intArrayOf(159, 255, 0),
        intArrayOf(255, 255, 64),
        intArrayOf(255, 255, 64),
        intArrayOf(255, 255, 64),
        intArrayOf(255, 96, 32),
        intArrayOf(255, 96, 32),
        intArrayOf(255, 96, 32),
        intArrayOf(255, 96, 32),
    )
}
