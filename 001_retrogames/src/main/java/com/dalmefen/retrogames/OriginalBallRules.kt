/*
 * Holds the ball game's rules as plain functions: sound ids, enemy kinds and sizes, scoring, and
 * texture names. `layout` expands a stage's rows from `OriginalStages.balls` into enemies, adding
 * fragments after each sunfish.
 */
package com.dalmefen.retrogames

object OriginalBallRules {
    /**
     * Ids run from 201 upward in list order; for example 203 maps to "ball-toss.wav".
     */
    val sounds = listOf(
        "attack", "attack-start", "toss", "bound", "jump", "point", "receive",
        "stick", "clear", "gameover", "allclear", "continue-yes", "continue-no",
    ).mapIndexed { index, name -> (201 + index) to "ball-$name.wav" }.toMap()
    const val JELLYFISH = 0
    const val STARFISH = 1
    const val URCHIN = 2
    const val SUNFISH = 3
    const val FRAGMENT = 4

    /**
     * Radius is 12, 18, then 27 for `used` values of 2 or more.
     */
    fun ballRadius(used: Int): Float = 12f * when (used) { 0 -> 1f; 1 -> 1.5f; else -> 2.25f }
    fun enemyRadius(kind: Int): Float = if (kind == FRAGMENT) 9f else 18f
    fun points(kind: Int): Int = when (kind) { JELLYFISH -> 1; STARFISH -> 3; else -> 0 }
    fun stageBonus(stage: Int): Int = when ((stage - 1) / 10) { 0 -> 300; 1 -> 600; else -> 1000 }
    /**
     * The tier multiplier is 1 for stages 1 to 10, 2 for 11 to 20, and so on, with integer
     * division throughout. goal must be nonzero. Stage 12, points 15, goal 10 gives 5 * 1000 / 10
     * * 2 = 1000.
     */
    fun pointBonus(stage: Int, points: Int, goal: Int): Int = (points - goal) * 1000 / goal * ((stage - 1) / 10 + 1)
    fun ballBonus(stage: Int, remaining: Int): Int = when (remaining) { 1 -> 200; 2 -> 500; else -> 0 } * ((stage - 1) / 10 + 1)
    fun texture(kind: Int): String = when (kind) {
        STARFISH -> "starfish"
        URCHIN -> "urchin"
        SUNFISH, FRAGMENT -> "sunfish"
        else -> "jellyfish"
    }

    /**
     * The product is computed in double and rounded to float only once.
     */
    private fun madd(a: Float, t: Float, b: Float): Float = (a.toDouble() * t + b).toFloat()

    /**
     * Per row: [0] is the count, [1] the kind, [2..3] the start, [4..5] the per-copy step, [6..9]
     * the bounds, [10..11] the bounds step and [12] is passed through. Grid units are 36, offset
     * by (40, -188); row[2]=1, row[4]=2, copy 1 gives x = 148.
     */
    fun layout(stage: Int): List<OriginalBallEnemy> {
        val result = ArrayList<OriginalBallEnemy>()
        // stage is 1-based.
        OriginalStages.balls[stage - 1].rows.forEach { row ->
            repeat(row[0].toInt()) {
                val phase = it.toFloat()
                val x = madd(row[4], phase, row[2]) * 36f + 40f
                val y = madd(row[5], phase, row[3]) * 36f - 188f
                val left = madd(row[10], phase, row[6]) * 36f + 40f
                val bottom = madd(row[11], phase, row[7]) * 36f - 188f
                val right = madd(row[10], phase, row[8]) * 36f + 40f
                val top = madd(row[11], phase, row[9]) * 36f - 188f
                val primary = result.size
                result += OriginalBallEnemy(
                    primary, row[1].toInt(),
                    x, y, left, bottom, right, top, row[12],
                )
                if (row[1].toInt() == SUNFISH) repeat(4) {
                    // Each sunfish carries four fragments linked to it by id.
                    result += OriginalBallEnemy(result.size, FRAGMENT, x, y, 40f, -188f, 40f, -188f, 0f, primary)
                }
            }
        }
        return result
    }
}
