/*
 * Decides whether and where an object spawns between corridor walls given by
 * RecoveredMiningRoute.sample. shouldSpawn gates each chunk, candidate proposes a position inside
 * the corridor, and accepts checks that position against the walls and the active occupants.
 * shouldSpawn and candidate draw from one RandomState, so the order of calls changes later
 * results.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object RecoveredMiningSpawn {
    /**
     * A guarantee of 1 or more forces a spawn once that many chunks separate it from the last
     * spawn, and no word is drawn in that case; e.g. chunk 12, last 9, guarantee 3 spawns.
     * Otherwise probabilityPercent 25 passes draws below 0.25.
     */
    fun shouldSpawn(chunk: Int, lastSpawnChunk: Int, guarantee: Int, probabilityPercent: Int, random: RandomState): Boolean {
        if (guarantee >= 1 && chunk - lastSpawnChunk >= guarantee) return true
        return random.nextFloat() * 100f < probabilityPercent
    }

    fun accepts(
        worldDepth: Float,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        kind: Int,
        minimumWall: Float,
        maximumWall: Float,
        spacingX: Float,
        spacingY: Float,
        coinSpacing: Float,
        checkCoinSeparation: Boolean,
        objects: List<Occupant>,
    ): Boolean {
        val halfWidth = width * 0.5f
        val halfHeight = height * 0.5f
        val route = RecoveredMiningRoute.sample(worldDepth)
        val half = route.width * 0.5f
        val left = route.center - half + 20f
        val right = route.center + half - 20f
        // Rejected when neither wall lies within maximumWall of the object.
        if (maximumWall <= x - halfWidth - left && right - (halfWidth + x) >= maximumWall) return false
        // Checks wall rows every 40 units on the lower-depth side of the top edge; minimumWall 0
        // checks none, and 40 checks one row at 60 from the edge.
        var sample = worldDepth - halfHeight - minimumWall - 20f
        while (sample < worldDepth - halfHeight - 20f) {
            if (touchesWall(x, halfWidth, sample)) return false
            sample += 40f
        }
        // Mirror walk past the bottom edge, but here minimumWall 0 still checks one row, at 20
        // past it.
        sample = halfHeight + worldDepth + minimumWall + 20f
        while (sample >= halfHeight + worldDepth + 20f) {
            if (touchesWall(x, halfWidth, sample)) return false
            sample -= 40f
        }
        objects.filter { it.active }.forEach { other ->
            val dx = abs(x - other.x)
            val dy = abs(y - other.y)
            // Two kind-1 objects compare only their vertical edge gap, and only when
            // checkCoinSeparation is set.
            if (kind == 1 && other.kind == 1) {
                if (checkCoinSeparation && dy - (halfHeight + other.height * 0.5f) < coinSpacing) return false
                return@forEach
            }
            // Other pairs are rejected when both edge gaps are short, and overlapping boxes give
            // negative gaps.
            if (dx - (halfWidth + other.width * 0.5f) < spacingX && dy - (halfHeight + other.height * 0.5f) < spacingY) return false
        }
        return true
    }

    fun candidate(chunk: Int, worldDepth: Float, width: Float, height: Float, margin: Float, random: RandomState): Position? {
        val halfWidth = width * 0.5f
        val halfHeight = height * 0.5f
        val y = if (chunk == -1) -480f + random.nextFloat() * 480f else -480f + random.nextFloat() * 960f
        val centerDepth = worldDepth - y
        var maximum = 10_000_000f
        var minimum = -10_000_000f
        var sample = centerDepth - halfHeight
        val end = centerDepth + halfHeight
        // Narrowest free corridor over the object's height.
        while (sample < end) {
            val route = RecoveredMiningRoute.sample(sample)
            val half = route.width * 0.5f
            val routeMaximum = route.center + half - 20f
            val routeMinimum = route.center - half + 20f
            if (routeMaximum < maximum) maximum = routeMaximum
            if (minimum < routeMinimum) minimum = routeMinimum
            sample += 40f
        }
        // Shrinks the corridor by half the width plus margin on each side; walls at -100 and 100,
        // width 40 and margin 10 leave x in [-70, 70). An empty range returns null without drawing
        // x.
        maximum = maximum - halfWidth - margin
        minimum = halfWidth + minimum + margin
        return if (maximum <= minimum) null else Position(minimum + (maximum - minimum) * random.nextFloat(), y)
    }

    private fun touchesWall(x: Float, halfWidth: Float, depth: Float): Boolean {
        val route = RecoveredMiningRoute.sample(depth)
        val half = route.width * 0.5f
        return abs(route.center - half + 20f - x) < halfWidth + 20f || abs(route.center + half - 20f - x) < halfWidth + 20f
    }

    class RandomState(var a: Int, var b: Int, var c: Int, var d: Int) {
        // Xorshift128 step.
        fun nextWord(): Int {
            val t = a xor (a shl 11)
            a = b
            b = c
            c = d
            d = d xor (d ushr 19) xor t xor (t ushr 8)
            return d
        }

        /**
         * The word's top 23 bits become the fraction of a float in [1, 2), and subtracting 1 gives
         * [0, 1).
         */
        fun nextFloat(): Float = Float.fromBits((nextWord() ushr 9) or 0x3f800000) - 1f

        companion object {
            /**
             * Each word comes from the previous one by wrapping Int arithmetic, so one seed always
             * yields the same sequence.
             */
            fun fromSeed(seed: Int): RandomState {
                var value = seed
                val words = IntArray(4) { index ->
                    value = (value xor (value ushr 30)) * 1_812_433_253 + index + 1
                    value
                }
                return RandomState(words[0], words[1], words[2], words[3])
            }
        }
    }

    /**
     * The object's centre depth is worldDepth minus offsetY.
     */
    data class Position(val x: Float, val offsetY: Float)

    data class Occupant(
        val active: Boolean,
        val kind: Int,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    )
}
