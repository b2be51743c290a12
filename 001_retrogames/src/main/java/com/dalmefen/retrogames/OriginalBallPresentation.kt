/*
 * Builds and draws the text panel for stage clear, congratulations and game over phases, and
 * decides the game-over follow-up. lines gives each text its vertical offset; render centres it
 * and draws characters from a 16-column sprite font.
 */
package com.dalmefen.retrogames

internal object OriginalBallPresentation {
    data class Choice(val checkpoint: Int, val sound: Int)
    data class Line(val text: String, val sourceY: Float)

    fun lines(phase: Int, stage: Int, bonuses: Triple<Int, Int, Int>): List<Line> {
        val texts = when(phase) {
            2 -> listOf("STAGE CLEAR!", "STAGE BONUS "+bonuses.first.toString().padStart(4),
                "POINT BONUS "+bonuses.second.toString().padStart(4),
                "BALL  BONUS "+bonuses.third.toString().padStart(4))
            3 -> listOf("CONGRATULATIONS!")
            4 -> if (stage <= 5) listOf("GAME OVER") else listOf("GAME OVER", "CONTINUE?", "YES: ZR BUTTON", "NO : ZL BUTTON")
            else -> emptyList()
        }
        /**
         * Lines are centred about zero 50 apart: four lines sit at 75, 25, -25, -75.
         */
        return texts.mapIndexed { index, text -> Line(text, ((texts.size - 1) * 0.5f - index) * 50f) }
    }

    fun gameOverChoice(stage: Int, ticks: Int, yesHeld: Boolean, noHeld: Boolean): Choice? =
        if (stage <= 5) if (ticks > 120) Choice(1, 0) else null else when {
            yesHeld -> Choice(((stage - 1) / 5) * 5 + 1, 212)
            noHeld -> Choice(1, 213)
            else -> null
        }

    fun render(p: Painter, phase: Int, stage: Int, bonuses: Triple<Int, Int, Int>) {
        if (phase !in 2..4) return
        p.rect(-22.5f, 90f, 405f, 180f, 0xFF000000.toInt())
        val glyph = 12f
        lines(phase, stage, bonuses).forEach { line ->
            val x = 180f - line.text.length * glyph * 0.5f
            val y = 180f - line.sourceY * 0.75f - glyph * 0.5f
            line.text.forEachIndexed { index, ch ->
                val code = ch.code - 32
                // Characters outside code 32 to 95 draw cell 0; each 10-unit cell sits at column
                // code % 16, row code / 16.
                val normalized = if (code in 0 until 64) code else 0
                p.imageRegion("classic-font", x + index * glyph, y, glyph, glyph,
                    (normalized % 16 * 10).toFloat(), (normalized / 16 * 10).toFloat(), 10f, 10f)
            }
        }
    }
}
