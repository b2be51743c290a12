/*
 * Holds one ball stage: its hit goal and rows of numbers.
 */
package com.dalmefen.retrogames

data class BallStageData(val goal: Int, val rows: List<List<Float>>)
