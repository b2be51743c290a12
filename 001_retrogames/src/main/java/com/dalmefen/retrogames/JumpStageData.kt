/*
 * An immutable value holder that groups ranges, speeds and a weight list for one jump stage.
 */
package com.dalmefen.retrogames

data class JumpStageData(
    val gapMin: Int,
    val gapMax: Int,
    val widthMin: Int,
    val widthMax: Int,
    val beltSpeed: Float,
    val movingSpeed: Float,
    val weights: List<Int>,
)
