/*
 * Holds one race stage: length in seconds, rival speed and float rows.
 */
package com.dalmefen.retrogames

data class RaceStageData(val seconds: Int, val rival: Float, val rows: List<List<Float>>)
