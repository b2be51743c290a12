/*
 * Works out the delivery phase from a running delivery count, and decides when and where a new
 * coin appears.
 */
package com.dalmefen.retrogames

object RecoveredHoppingSpawn {
    data class Coin(val active: Boolean, val x: Float, val y: Float)
    data class Placement(val slot: Int, val x: Float, val y: Float)
    private val deliveries = RecoveredHoppingData.phases.map { it.deliveries }

    fun phase(delivered: Int): Int {
        var used = 0
        // This keeps a running sum: with deliveries 3 and 5, delivered 0..2 gives phase 0 and
        // delivered 3..7 gives phase 1.
        deliveries.forEachIndexed { phase, value -> used += value; if (delivered < used) return phase }
        // Counts at or past the total stay in the last phase.
        return deliveries.lastIndex
    }

    /**
     * spawn runs only once the clock passes interval; a false result lets the clock keep counting,
     * and a full coin list freezes it.
     */
    fun coinClock(clock: Int, count: Int, maximum: Int, interval: Int, spawn: () -> Boolean): Int =
        if (count >= maximum) clock else if (clock + 1 > interval && spawn()) 0 else clock + 1

    /** Finds a free slot, then samples up to 100 positions clear of the squid and more than 200 away from active coins. */
    fun coin(random: RecoveredMiningSpawn.RandomState, squidX: Float, squidScale: Float, coins: List<Coin>, coinWidth: Float = 30f): Placement? {
        val slot = coins.indexOfFirst { !it.active }
        if (slot < 0) return null
        // With scale 1 and width 30, this is 60 + 15 = 75.
        val halfWidth = 120f * squidScale * .5f + coinWidth * 1f * 1f * .5f
        repeat(100) {
            val x = 800f * random.nextFloat() - 400f
            val y = -20f + 380f * random.nextFloat()
            if (x >= squidX - halfWidth && x <= squidX + halfWidth) return@repeat
            if (coins.any { it.active && kotlin.math.sqrt(RecoveredRaidersMath.fused(it.x - x, it.x - x, (it.y - y) * (it.y - y))) <= 200f }) return@repeat
            return Placement(slot, x, y)
        }
        return null
    }
}
