/*
 * Holds two constants and retroY, a forty-entry table that rises by 5 per entry to 75, then slows
 * and holds at 100.
 */
package com.dalmefen.retrogames

object RecoveredHoppingFloatTextData {
    const val em = 50f
    const val baseline = 20.75f
    val retroY = floatArrayOf(
        0f, 5f, 10f, 15f, 20f, 25f, 30f, 35f, 40f, 45f,
        50f, 55f, 60f, 65f, 70f, 75f, 75f, 80f, 80f, 85f,
        85f, 85f, 90f, 90f, 90f, 90f, 95f, 95f, 95f, 95f,
        95f, 100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f, 100f,
    )
}
