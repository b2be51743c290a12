/*
 * Holds the panel's sizes and offsets in a 700x370 reference space.
 */
package com.dalmefen.retrogames

// Unscaled layout constants for the result panel.
object RecoveredRaidersResultData {
    const val WIDTH = 700f
    /**
     * HEIGHT matches HEADER + 2 * ROW + BOTTOM = 190 + 140 + 40.
     */
    const val HEIGHT = 370f
    const val EM = 50f
    const val BASELINE = 20.75f
    const val HEADER = 190f
    const val ROW = 70f
    const val BOTTOM = 40f
    const val SCORE_X = 100f
    const val VALUE_X = 400f
    const val SCORE_BASELINE = 84.75f
    const val RANK_BASELINE = 154.75f
    const val BUTTON_X = 250f
    const val CURSOR_X = 150f
    const val CURSOR_TOP = 50f
    const val CURSOR_SIZE = 80f
}
