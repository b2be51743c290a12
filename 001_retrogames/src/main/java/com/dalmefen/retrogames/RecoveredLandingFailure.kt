package com.dalmefen.retrogames

object RecoveredLandingFailure {
    /** Returns the coin bonus when the run is over (time ran out or every stage is done), null otherwise. */
    fun award(remainingFrames: Float, stageIndex: Int, stageCount: Int, coins: Int): Int? {
        // Each coin is worth 30: 12 coins give 360.
        if (remainingFrames < 0f || stageIndex >= stageCount) return coins * 30
        return null
    }
}
