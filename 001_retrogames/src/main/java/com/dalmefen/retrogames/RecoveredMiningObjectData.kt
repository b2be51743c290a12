/*
 * Declares constant tables and no logic: four int arrays and four float arrays of three entries
 * each, plus twelve coin formations of four to six points each. Formations one and eight are
 * identical, and so are two and seven.
 */
package com.dalmefen.retrogames

internal object RecoveredMiningObjectData {
    val maxima = intArrayOf(2, 3, 1)
    val guarantees = intArrayOf(9999, 5, 48)
    val percentages = intArrayOf(40, 6, 1)

    /**
     * Matches maxima except in the second entry, which is 2 here and 3 there.
     */
    val rockMaxima = intArrayOf(2, 2, 1)

    val minimumWall = floatArrayOf(50f, 0f, 20f)
    /**
     * Every maximumWall entry is 1280, while the minimumWall entries differ.
     */
    val maximumWall = floatArrayOf(1280f, 1280f, 1280f)

    val rockWeights = floatArrayOf(3f, 6f, 1f)
    val rockScales = floatArrayOf(1f, 1.5f, 4f)

    // Coin formations as flat (x, y) offset pairs.
    val coinGroups = listOf(
        floatArrayOf(0f,35f, 0f,-35f, 0f,105f, 0f,-105f),
        floatArrayOf(-50f,0f, 0f,50f, 50f,0f, 0f,-50f),
        floatArrayOf(45f,105f, 15f,35f, -15f,-35f, -45f,-105f),
        floatArrayOf(0f,90f, -35f,20f, 35f,20f, -70f,-50f, 0f,-50f, 70f,-50f),
        floatArrayOf(-45f,105f, -15f,35f, 15f,-35f, 45f,-105f),
        floatArrayOf(40f,80f, -40f,80f, 40f,0f, -40f,0f, 40f,-80f, -40f,-80f),
        floatArrayOf(-50f,0f, 0f,50f, 50f,0f, 0f,-50f),
        floatArrayOf(0f,35f, 0f,-35f, 0f,105f, 0f,-105f),
        floatArrayOf(65f,90f, 20f,30f, -25f,-30f, -70f,-90f),
        floatArrayOf(-65f,90f, -20f,30f, 25f,-30f, 70f,-90f),
        floatArrayOf(-60f,120f, 0f,60f, 60f,0f, 0f,-60f, -60f,-120f),
        floatArrayOf(60f,120f, 0f,60f, -60f,0f, 0f,-60f, 60f,-120f),
    )
}
