/*
 * Samples keyframe tracks whose entries are [time, value, slope] and sorted by time. step holds
 * the last reached value, hermite interpolates smoothly, and colorByte turns a sample into a 0–255
 * channel.
 */
package com.dalmefen.retrogames

object RecoveredRaidersTrack {
    fun step(keys: List<FloatArray>, time: Float): Float {
        // A single key, or a time at or before the first key, gives the first value.
        if (keys.lastIndex == 0 || keys[0][0] >= time) return keys[0][1]
        if (keys[keys.lastIndex][0] <= time) return keys[keys.lastIndex][1]
        var low = 0
        var high = keys.lastIndex
        // The search ends with neighbouring keys, where keys[low].time ≤ time < keys[high].time.
        while (low != high - 1 && low != high) {
            val mid = (low + high) / 2
            if (keys[mid][0] <= time) low = mid else high = mid
        }
        // Times within 0.001 of the next key snap to that key's value.
        return if (kotlin.math.abs(time - keys[high][0]) < 0.001f) keys[high][1] else keys[low][1]
    }

    fun hermite(keys: List<FloatArray>, time: Float): Float {
        if (keys.lastIndex == 0 || keys[0][0] >= time) return keys[0][1]
        if (keys[keys.lastIndex][0] <= time) return keys[keys.lastIndex][1]
        var low = 0
        var high = keys.lastIndex
        while (low != high - 1 && low != high) {
            val mid = (low + high) / 2
            if (keys[mid][0] >= time) high = mid else low = mid
        }
        val a = keys[low]
        val b = keys[high]
        if (kotlin.math.abs(time - b[0]) < 0.001f) {
            // Two keys with the same time mark a jump, and the value after the jump is used.
            return if (high < keys.lastIndex && keys[high + 1][0] == b[0]) keys[high + 1][1] else b[1]
        }
        // Cubic Hermite between the two keys; index 2 of each key is its slope.
        val x = time - a[0]
        // With span = b.time − a.time and s = x/span, the terms below are x²/span, s², x³/span²
        // and s³.
        val inverse = 1f / (b[0] - a[0])
        val square = x * x
        val squareOverSpan = square * inverse
        val normalizedSquare = inverse * squareOverSpan
        val cubic = x * normalizedSquare
        val threeSquare = normalizedSquare * 3f
        val normalizedCube = inverse * cubic
        // Taking fused(p, q, r) as p*q + r, left is 2s³ − 3s² + 1 and right is 3s² − 2s³. At s =
        // 0.5 both are 0.5.
        val left = RecoveredRaidersMath.fused(normalizedCube, 2f, -threeSquare) + 1f
        val right = RecoveredRaidersMath.fused(normalizedCube, -2f, threeSquare)
        var value = b[1] * right
        value = RecoveredRaidersMath.fused(a[1], left, value)
        // leftSlope equals span·(s − 2s² + s³), and cubic − squareOverSpan equals span·(s³ − s²),
        // which weight the two slopes.
        val leftSlope = RecoveredRaidersMath.fused(squareOverSpan, -2f, cubic) + x
        value = RecoveredRaidersMath.fused(a[2], leftSlope, value)
        return RecoveredRaidersMath.fused(b[2], cubic - squareOverSpan, value)
    }

    /**
     * 127.4 becomes 127, 300 becomes 255, and -3 becomes 0.
     */
    fun colorByte(value: Float): Int = (value + 0.5f).coerceIn(0f, 255f).toInt()
}
