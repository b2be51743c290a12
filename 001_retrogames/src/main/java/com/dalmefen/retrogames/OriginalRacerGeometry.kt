/*
 * Builds per-stage wall rows from packed float bits and resolves a circular body's overlap with
 * them. Stages are numbered from 1, and each row holds a left and a right segment. displacement
 * scales the stored points by 10, tests both segments of every row, and merges all pushes into one
 * correction, or returns null when nothing touched.
 */
package com.dalmefen.retrogames

object OriginalRacerGeometry {
    /**
     * Each stage string splits on ';' into rows, and each row on ',' into integers whose bits are
     * read as floats and grouped into four vectors.
     */
    private val stages: List<List<RacerWallPair>> = originalRacerWallBits.map { stage ->
        stage.split(';').map { row ->
            val values = row.split(',').map { Float.fromBits(it.toInt()) }
            RacerWallPair(
                RacerVector(values[0], values[1]),
                RacerVector(values[2], values[3]),
                RacerVector(values[4], values[5]),
                RacerVector(values[6], values[7]),
            )
        }
    }

    fun walls(stage: Int): List<RacerWallPair> = stages[stage - 1]
    fun row(stage: Int, index: Int): RacerWallPair = walls(stage)[index + 1]
    /**
     * The finish is the second-to-last row, not the last one.
     */
    fun finish(stage: Int): RacerWallPair = walls(stage)[walls(stage).lastIndex - 1]

    fun displacement(stage: Int, position: RacerVector, radius: Float): RacerVector? {
        var contact = false
        var minimumX = 0f
        var minimumY = 0f
        var maximumX = 0f
        var maximumY = 0f
        walls(stage).forEach { row ->
            repeat(2) { side ->
                val start = (if (side == 0) row.leftStart else row.rightStart) * 10f
                val end = (if (side == 0) row.leftEnd else row.rightEnd) * 10f
                val segment = end - start
                val squaredLength = OriginalRacerMath.squared(segment.x, segment.y)
                val inverse = OriginalRacerMath.inverseLength(squaredLength)
                // Squared length times its inverse square root gives the length, so zero-length
                // segments come out as 0 and are skipped.
                val length = squaredLength * inverse
                if (length <= 0f) {
                    return@repeat
                }
                val direction = segment * inverse
                val normal = if (side == 0) {
                    RacerVector(direction.y, -direction.x)
                } else {
                    RacerVector(-direction.y, direction.x)
                }
                val wallStart = start + normal * 8f
                val wallEnd = end + normal * 8f
                // Each wall line sits 8 units out along its normal. The point tested is the body's
                // center moved back by radius along that normal.
                val center = position - normal * radius
                val projection = (center - wallStart).dot(direction)
                if (projection < 0f || projection > length) {
                    return@repeat
                }
                val crossingLine = OriginalRacerMath.fused(wallEnd.x - wallStart.x, center.y - wallStart.y, -((center.x - wallStart.x) * (wallEnd.y - wallStart.y)))
                // The sign of this cross product tells which side of the wall line the point is
                // on. A left wall drops negative values and a right wall drops positive ones.
                if (side == 0 && crossingLine < 0f || side == 1 && crossingLine > 0f) {
                    return@repeat
                }
                val closest = wallStart + direction * projection
                val delta = center - closest
                val squaredDistance = OriginalRacerMath.squared(delta.x, delta.y)
                val penetration = if (squaredDistance > 0.001f) {
                    squaredDistance * OriginalRacerMath.inverseLength(squaredDistance)
                } else {
                    0f
                }
                // Contacts farther than 2*(radius+8) from the line are ignored, which is 48 units
                // for radius 16.
                if (penetration > 2f * (radius + 8f)) {
                    return@repeat
                }
                val correction = normal * penetration
                // Per-axis extremes start at 0 and are summed, so opposite pushes offset each
                // other: x pushes of -3 and 5 give 2.
                minimumX = minOf(minimumX, correction.x)
                minimumY = minOf(minimumY, correction.y)
                maximumX = maxOf(maximumX, correction.x)
                maximumY = maxOf(maximumY, correction.y)
                contact = true
            }
        }
        return if (contact) RacerVector(minimumX + maximumX, minimumY + maximumY) else null
    }
}
