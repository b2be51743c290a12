/*
 * Moves one map part each frame according to its kind. Kind 4 chases the player body while it is
 * active and within 480 units horizontally, and otherwise drifts back to its spawn point. Kinds 1
 * and 2 patrol back and forth around the spawn point. Position, velocity, patrol offset and facing
 * are mutable, and snapshot() packs them into a State that the primary constructor accepts to
 * restore an object. The secondary constructor starts the object at rest on the part's own
 * position; kind 5 throws, and any other kind leaves the object unchanged.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

class RecoveredLandingObject(
    val part: RecoveredLandingMaps.Part,
    initial: State,
) {
    var x = initial.x
        private set
    var y = initial.y
        private set
    private var vx = initial.vx
    private var vy = initial.vy
    private var offset = initial.offset
    var reversed = initial.reversed
        private set
    var visible = true
    val pickup = RecoveredLandingPickups.State()

    /**
     * Facing used for drawing, read through flipped; it is kept apart from reversed, which is the
     * patrol direction.
     */
    private var displayReversed = initial.flipped

    constructor(part: RecoveredLandingMaps.Part) : this(
        part,
        State(
            x = part.x,
            y = part.y,
            vx = 0f,
            vy = 0f,
            offset = 0f,
            reversed = part.reversed,
            flipped = part.reversed,
        ),
    )

    val rect: RecoveredLandingPhysics.Rect
        get() = RecoveredLandingPhysics.Rect(x, y, part.width, part.height)

    val flipped: Boolean
        get() = displayReversed

    fun snapshot() = State(x, y, vx, vy, offset, reversed, displayReversed)

    fun update(player: RecoveredLandingPhysics.Body, playerActive: Boolean) {
        when (part.kind) {
            4 -> {
                // Chase the player while it is active and in range, otherwise drift back home.
                if (playerActive && player.x < 480f && player.x > -480f) {
                    val dx = player.x - x
                    val dy = player.y - y
                    val length = sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
                    // When the object sits on the player, the direction becomes zero instead of
                    // dividing by zero.
                    val inverse = if (length <= 9.094947e-14f) 0f else 1f / length
                    val nx = dx * inverse
                    val ny = dy * inverse
                    // Positions are clamped to ±640 and ±480, so this is false only on that
                    // boundary, where velocity restarts at 0.5 toward the player instead of
                    // accumulating.
                    val inside = abs(x) < 640f && abs(y) < 480f
                    val nextX = if (inside) nx * 0.09f + vx else nx * 0.5f
                    val nextY = if (inside) ny * 0.09f + vy else ny * 0.5f
                    vx = nextX.coerceIn(-3f, 3f)
                    vy = nextY.coerceIn(-3f, 3f)
                    // The position advances by half of the unclamped step and is then kept inside
                    // the arena.
                    x = (x + nextX * 0.5f).coerceIn(-640f, 640f)
                    y = (y + nextY * 0.5f).coerceIn(-480f, 480f)
                    displayReversed = player.x > x
                } else {
                    val dx = part.x - x
                    val dy = part.y - y
                    val length = sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
                    // The object moves 0.75 per frame toward home and snaps onto it once closer
                    // than that, so from 3 units away it arrives after 4 frames.
                    if (length > 0.75f) {
                        val inverse = 1f / length
                        x = RecoveredRaidersMath.fused(dx * inverse, 0.75f, x)
                        y = RecoveredRaidersMath.fused(dy * inverse, 0.75f, y)
                    } else {
                        x = part.x
                        y = part.y
                    }
                    vx = 0f
                    vy = 0f
                    displayReversed = part.x > x
                }
            }
            1, 2 -> {
                // Kind 1 patrols horizontally, kind 2 vertically, bouncing within the part's range.
                if (part.range == 0) return
                // Kind 1 copies the direction before this frame's bounce, so its facing lags one
                // frame behind a reversal.
                if (part.kind == 1) displayReversed = reversed
                offset += if (reversed) 1.3f else -1.3f
                val limit = part.range * 40f * 0.5f
                // Overshoot is mirrored back: with range 2 the limit is 40, so offset 39.5 plus
                // 1.3 gives 40.8, which folds to 39.2 and turns the object back.
                if (offset > limit) {
                    offset = limit - (offset - limit)
                    reversed = false
                } else if (offset < -limit) {
                    offset = -limit - (offset + limit)
                    reversed = true
                }
                if (part.kind == 1) {
                    x = part.x + offset
                    y = part.y
                } else {
                    x = part.x
                    y = part.y + offset
                }
            }
            // Reaching kind 5 always throws, so maps that use it cannot be updated.
            5 -> error("Unrecovered Landing kind5 movement")
        }
    }

    /**
     * Holds the full mutable state for snapshot and restore; flipped restores displayReversed.
     */
    data class State(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val offset: Float,
        val reversed: Boolean,
        val flipped: Boolean,
    )
}
