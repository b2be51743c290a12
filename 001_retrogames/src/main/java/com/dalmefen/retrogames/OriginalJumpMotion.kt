package com.dalmefen.retrogames

/**
 * Per-tick movement helpers for the jump game: stage objects, pickups,
 * camera and horizontal wrapping.
 */
object OriginalJumpMotion {
    data class Entity(
        val x: Float,
        val y: Float,
        val speed: Float,
        val offset: Float
    )

    /**
     * The result stays in 0..tile only while |speed| <= tile. For example, 15 + 3 = 18 wraps to 2,
     * and exactly tile is kept.
     */
    fun conveyor(offset: Float, speed: Float, tile: Float = 16f): Float {
        var value = offset + speed
        if (value > tile) value -= tile
        if (value < 0f) value += tile
        return value
    }

    /**
     * Advances one stage object by [type]: 1 scrolls a conveyor, 2 moves
     * back and forth between [left] and [right], 4 rises by [hazardRise].
     * Other types and frozen objects stay unchanged.
     */
    fun world(
        type: Int,
        x: Float,
        y: Float,
        speed: Float,
        left: Float,
        right: Float,
        offset: Float,
        tile: Float = 16f,
        hazardRise: Float = 3f,
        frozen: Boolean = false
    ): Entity {
        if (frozen) return Entity(x, y, speed, offset)
        return when (type) {
            1 -> Entity(x, y, speed, conveyor(offset, speed, tile))
            2 -> {
                // Reaching or passing either bound flips the direction. The flipped speed is
                // returned, so later ticks keep moving that way.
                val next = if (x <= left || x >= right) -speed else speed
                Entity(x + next, y, next, offset)
            }
            4 -> Entity(x, y + hazardRise, speed, offset)
            else -> Entity(x, y, speed, offset)
        }
    }

    /** Box overlap between the player and a pickup; a charging player's box is half as tall. */
    fun pickup(
        x: Float,
        y: Float,
        charging: Boolean,
        pickupX: Float,
        pickupY: Float,
        halfBody: Float = 24f,
        halfPickup: Float = 16f,
        tile: Float = 16f
    ): Boolean {
        val centerY = if (charging) y - halfBody * 0.5f else y
        // The body is inset by an eighth of a tile. With the defaults that gives a half width of
        // 22, and a charging half height of 10 centered at y - 12.
        val bodyHalfWidth = halfBody - tile * 0.125f
        val bodyHalfHeight = if (charging) halfBody * 0.5f - tile * 0.125f else
            halfBody - tile * 0.125f
        return x + bodyHalfWidth > pickupX - halfPickup &&
            x - bodyHalfWidth < pickupX + halfPickup &&
            centerY + bodyHalfHeight > pickupY - halfPickup &&
            centerY - bodyHalfHeight < pickupY + halfPickup
    }

    /**
     * The camera moves 4% of the gap toward playerY + offset each tick, but never past it. For
     * example, center 0 and target 100 gives 4.
     */
    fun camera(playerY: Float, center: Float, offset: Float = 180f): Float =
        minOf(((playerY + offset - center) * 0.04f.toDouble() + center).toFloat(), playerY + offset)

    /**
     * Shifts by only one width, so x exactly 0 or width stays unchanged.
     */
    fun wrap(x: Float, width: Float): Float = when {
        x < 0f -> x + width
        x > width -> x - width
        else -> x
    }
}
