/*
 * Parses the encoded map strings in RecoveredLandingData.maps into parts whose sizes and positions
 * are in units of 40, centred on an origin offset by 640 and 480. Each map lazily converts its
 * parts, by kind, into walls, coins, winds, fish and fans of an OriginalLandingMaps.Map. sequence
 * then picks ten map slots from a seed.
 */
package com.dalmefen.retrogames

object RecoveredLandingMaps {
    data class Part(val words: List<Int>) {
        /**
         * Reads the Int as unsigned 32-bit, so negative words from the Long-to-Int parse in all
         * come back as large positive values.
         */
        private fun unsigned(value: Int): Float = value.toLong().and(0xffff_ffffL).toFloat()
        val width: Float = words[0] * 40f
        val height: Float = words[1] * 40f
        /**
         * Example: words[2]=16 gives 640-640=0; the offset is -620 only when byte 1 of words[8] is
         * 1 and bit 0 is set.
         */
        val x: Float = unsigned(words[2]) * 40f + if ((words[8] ushr 8) and 0xff == 1 && (words[8] and 1) != 0) -620f else -640f
        val y: Float = unsigned(words[3]) * 40f + if ((words[8] ushr 24) and 0xff == 1 && (words[8] ushr 16) and 1 != 0) -460f else -480f
        val kind: Int = words[4]
        val range: Int = words[5]
        val style: Int = words[6]
        val reversed: Boolean = words[7] and 0xff != 0
        val rect: RecoveredLandingPhysics.Rect get() = RecoveredLandingPhysics.Rect(x, y, width, height)
    }

    data class Map(val slot: Int, val parts: List<Part>) {
        val portable: OriginalLandingMaps.Map by lazy {
            OriginalLandingMaps.Map(
                id = "source-$slot",
                walls = parts.filter { it.kind == 0 }.map {
                    // Shifts from centre origin to a top-left origin with y flipped, then divides
                    // by 4; x=0, width=80 gives left edge (640-40)/4=150.
                    OriginalLandingMaps.Rect((it.x + 640 - it.width / 2) / 4, (480 - it.y - it.height / 2) / 4, it.width / 4, it.height / 4)
                },
                coins = parts.filter { it.kind == 3 }.map { OriginalLandingMaps.Point((it.x + 640) / 4, (480 - it.y) / 4) },
                winds = parts.filter { it.kind in 6..9 }.map {
                    OriginalLandingMaps.Wind(
                        (it.x + 640 - it.width / 2) / 4,
                        (480 - it.y - it.height / 2) / 4,
                        it.width / 4,
                        it.height / 4,
                        when (it.kind) { 7 -> -1f; 9 -> 1f; else -> 0f },
                        when (it.kind) { 6 -> -1f; 8 -> 1f; else -> 0f },
                    )
                },
                fish = parts.filter { it.kind in 1..2 || it.kind in 4..5 }.map { OriginalLandingMaps.Point((it.x + 640) / 4, (480 - it.y) / 4) },
                fans = parts.filter { it.kind == 10 }.map { OriginalLandingMaps.Point((it.x + 640) / 4, (480 - it.y) / 4) },
                padWidth = 40f,
            )
        }
    }

    val all: List<Map> by lazy {
        RecoveredLandingData.maps.mapIndexed { index, encoded ->
            Map(index, encoded.split(';').map { part -> Part(part.split(',').map { it.toLong().toInt() }) })
        }
    }

    // Picks map slots with a seeded 32-bit xorshift generator.
    fun sequence(seed: Int): List<Map> {
        var x = 123456789L
        var y = 362436069L
        var z = 521288629L
        var w = seed.toLong() and 0xffffffffL
        fun next(): Long {
            val t = x xor (x shl 11) and 0xffffffffL
            x = y; y = z; z = w
            w = (w xor (w ushr 19) xor t xor (t ushr 8)) and 0xffffffffL
            return w
        }
        // Takes the high 32 bits of next()*range, so the result lies in 0 until range; next()=2^31
        // with range 5 gives 2.
        fun scaled(range: Int): Int = ((next() * range) ushr 32).toInt()
        val selected = mutableListOf(0)
        // Slot 0 is always first, followed by two distinct slots from 1 to 5.
        while (selected.size < 3) scaled(5).plus(1).let { if (it !in selected) selected += it }
        listOf(6 to 3, 15 to 3).forEach { (start, count) ->
            val group = mutableListOf<Int>()
            // Draws three distinct slots from 6 to 14, then three from 15 to 23.
            while (group.size < count) scaled(9).plus(start).let { if (it !in group) group += it }
            selected += group
        }
        // The top two bits give 0 to 3, and or 24 makes 24 to 27.
        selected += next().ushr(30).toInt() or 24
        return selected.map { all[it] }
    }
}
