/*
 * Follows the player at a kept offset, starting 200 units along y. Each tick, the camera drifts
 * one percent toward a point 200 units ahead along the current wall pair's direction.
 */
package com.dalmefen.retrogames

class OriginalRacerCamera {
    var position = RacerVector(0.0f, 168.0f)
        private set
    private var playerOffset = RacerVector(0.0f, -200.0f)

    fun reset(player: RacerVector) {
        position = player + RacerVector(0.0f, 200.0f)
        playerOffset = player - position
    }

    fun tick(player: RacerVector, wall: RacerWallPair) {
        val diagonal = wall.leftEnd + wall.rightEnd - (wall.leftStart + wall.rightStart)
        val diagonalLength = diagonal.length
        val facing = if (diagonalLength > 0.0f) diagonal * (1.0f / diagonalLength) else diagonal
        position = (player - playerOffset) * 0.99f +
            (player + facing * 200.0f) * 0.01f
        playerOffset = player - position
    }
}
