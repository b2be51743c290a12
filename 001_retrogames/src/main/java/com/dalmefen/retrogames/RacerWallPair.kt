package com.dalmefen.retrogames

/** A section bounded by a left and a right wall edge. */
data class RacerWallPair(
    val leftStart: RacerVector,
    val leftEnd: RacerVector,
    val rightStart: RacerVector,
    val rightEnd: RacerVector
) {
    /** True if the point lies on the same side of every edge of the quadrilateral. */
    fun contains(point: RacerVector): Boolean {
        // Corners go around the outline in order, so left end joins right end.
        val corners = listOf(leftStart, leftEnd, rightEnd, rightStart)
        // The outline's turn at the first edge sets the reference side.
        val winding = (corners[1] - corners[0]) cross (corners[2] - corners[0])
        // All four edges must agree; a point on an edge passes.
        return (0..3).all { i ->
            winding * ((corners[(i + 1) % 4] - corners[i]) cross (point - corners[i])) >= 0f
        }
    }
}
