/*
 * Steers computer racers: guidance finds the strip holding the racer and picks a goal on that
 * strip's end line, laneBias offsets that goal per racer, and control turns the goal into a
 * steering sign and a 45-degree alignment flag.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.cos

object OriginalRacerBehaviour {
    fun laneBias(word: UInt): Float {
        // Top 23 bits become the mantissa of a float in [1, 2).
        val mantissa = (word shr 9) or 0x3F800000u
        val fraction = Float.fromBits(mantissa.toInt()) - 1.0f
        // Scales the [0, 1) fraction to [-0.05, 0.05); word 0x80000000 gives fraction 0.5 and so a
        // bias of 0.
        return (fraction * 0.1f.toDouble() - 0.05f.toDouble()).toFloat()
    }

    /**
     * With 11 pairs, strip 5 gives 0.75 times factor, and the last pair gives half of factor.
     */
    fun rivalSpeedFactor(factor: Float, strip: Int, pairCount: Int): Float =
        factor * (1.0f - ((strip.toFloat() / (pairCount - 1)).coerceIn(0.0f, 1.0f) * 0.5f))

    fun target(wall: RacerWallPair, position: RacerVector, radius: Float, bias: Float): RacerVector {
        val start = wall.leftEnd * 10.0f
        val delta = (wall.rightEnd - wall.leftEnd) * 10.0f
        val length = delta.length
        if (length < 2.0f * (radius + 12.0f) + 0.001f) return start + delta * 0.5f
        val progress = ((position - start).dot(delta) / (length * length))
            .coerceIn(0.0f, 1.0f) + bias
        // Length 200 and radius 8 give edge 0.1, which holds the goal within [0.1, 0.9] along the
        // line.
        val edge = (radius + 12.0f) / length
        return start + delta * progress.coerceIn(edge, 1.0f - edge)
    }

    fun guidance(stage: Int, previous: Int, position: RacerVector, radius: Float, bias: Float): RacerGuidance {
        val walls = OriginalRacerGeometry.walls(stage)
        val normalized = position * 0.1f
        fun wall(strip: Int) = walls.getOrElse(strip) { walls.first() }
        fun contains(strip: Int) = wall(strip).contains(normalized)
        var strip = previous
        // Tries the previous strip, then the next one, then a scan from 0; this search never picks
        // the last wall.
        strip = when {
            contains(strip) -> strip
            strip + 1 < walls.lastIndex && contains(strip + 1) -> strip + 1
            else -> (0 until walls.lastIndex).firstOrNull { contains(it) } ?: strip
        }
        var goal = target(wall(strip), position, radius, bias)
        if ((goal - position).length < radius && strip + 1 < walls.lastIndex) {
            goal = target(wall(strip + 1), position, radius, bias)
        }
        return RacerGuidance(strip, goal)
    }

    fun control(position: RacerVector, facing: RacerVector, target: RacerVector): RacerControl {
        val offset = target - position
        val distance = offset.length
        if (distance == 0.0f) return RacerControl(0.0f, false)
        val direction = offset * (1.0f / distance)
        // The flag is true when the target lies within 45 degrees of facing.
        val left = if (facing.cross(direction) >= 0.0f) -1.0f else 1.0f
        return RacerControl(left, facing.dot(direction) > cos((PI / 4.0).toFloat()))
    }
}
