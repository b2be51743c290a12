/*
 * Tests overlap between boxes (kind 0) and circles (kind 1) whose sizes are multiplied by scale.
 * It also steps a four-state contact history from successive overlap results.
 */
package com.dalmefen.retrogames

object RecoveredRaidersCollision {
    data class Shape(
        val kind: Int,
        val x: Float,
        val y: Float,
        val scale: Float,
        val width: Float,
        val height: Float,
    )

    /**
     * Inactive resets to 1. Overlapping moves 1 or 4 to 2 and 2 to 3, and separation moves 2 or 3
     * to 4 and 4 to 1, so a contact runs 1, 2, 3…, 4, 1; other values pass through.
     */
    fun history(previous: Int, overlapping: Boolean, active: Boolean = true): Int {
        if (!active) return 1
        return if (overlapping) {
            when (previous) {
                1, 4 -> 2
                2 -> 3
                else -> previous
            }
        } else {
            when (previous) {
                2, 3 -> 4
                4 -> 1
                else -> previous
            }
        }
    }

    fun overlaps(first: Shape, second: Shape): Boolean {
        val firstWidth = first.width * first.scale
        val secondWidth = second.width * second.scale
        val firstHeight = first.height * first.scale
        val secondHeight = second.height * second.scale
        // Boxes are centred on x and y, and touching edges count as overlap.
        if (first.kind == 0 && second.kind == 0) {
            return first.x - firstWidth * 0.5f <= second.x + secondWidth * 0.5f &&
                second.x - secondWidth * 0.5f <= first.x + firstWidth * 0.5f &&
                first.y - firstHeight * 0.5f <= second.y + secondHeight * 0.5f &&
                second.y - secondHeight * 0.5f <= first.y + firstHeight * 0.5f
        }
        if (first.kind == 1 && second.kind == 1) {
            val deltaX = first.x - second.x
            val deltaY = first.y - second.y
            // The radius is half the scaled width; height is ignored.
            val radius = firstWidth * 0.5f + secondWidth * 0.5f
            val squaredDistance = RecoveredRaidersMath.fused(deltaX, deltaX, deltaY * deltaY)
            return squaredDistance <= radius * radius
        }
        val circle = if (first.kind == 1) first else second
        val rectangle = if (first.kind == 0) first else second
        val rectangleHalfWidth = rectangle.width * rectangle.scale * 0.5f
        val rectangleHalfHeight = rectangle.height * rectangle.scale * 0.5f
        // Clamping the circle centre into the box finds the box's nearest point, so a centre
        // inside gives zero deltas. For example, a box of half-width 10 at 0 and a circle of
        // radius 6 at 15 give deltaX 5.
        val closestX = circle.x.coerceIn(rectangle.x - rectangleHalfWidth, rectangle.x + rectangleHalfWidth)
        val closestY = circle.y.coerceIn(rectangle.y - rectangleHalfHeight, rectangle.y + rectangleHalfHeight)
        val deltaX = circle.x - closestX
        val deltaY = circle.y - closestY
        val radius = circle.width * circle.scale * 0.5f
        val squaredDistance = RecoveredRaidersMath.fused(deltaX, deltaX, deltaY * deltaY)
        return squaredDistance <= radius * radius
    }
}
