/*
 * Pure rules for an idle Plinko board: pin geometry, lane branching, bucket choice, and how
 * upgrade levels set drop speed, values, rest time and prices. Money math passes through
 * saturating add and multiply, which clamp to Double.MAX_VALUE instead of overflowing. Price and
 * purchase checks both walk each level in a batch of one or ten.
 */
package com.dalmefen.retrogames

import kotlin.math.pow

object PlinkoRules {
    const val ROWS = 8
    const val BUCKETS = 6
    const val ACTIVE_SECONDS = 5.0
    const val MIN_REST_SECONDS = 5.0
    const val MIN_SPAWN_SECONDS = 0.25
    val initialMultipliers = listOf(5.0, 2.0, 1.0, 1.0, 2.0, 5.0)

    enum class PinKind { NORMAL, GOLD, GREEN }
    enum class Upgrade(val title: String, val detail: String, val baseCost: Double) {
        BALL_VALUE("BALL VALUE", "+1 coin per ball", 10.0),
        SPAWN_RATE("SPAWN RATE", "5% faster automatic drops", 15.0),
        BUCKET_MULTIPLIER("BUCKET MULTIPLIER", "+1 to every multiplier", 50.0),
        GOLD_PIN("GOLD PIN", "Marks a ball for a 3x payout", 100.0),
        GREEN_PIN("GREEN PIN", "Splits a ball into two", 250.0)
    }

    data class Pin(val row: Int, val lane: Int) {
        val x: Float get() = 40f + lane * 28f
        val y: Float get() = 86f + row * 43f
    }

    class Board {
        /**
         * Each row keeps lanes matching its parity, so row 0 has six pins on lanes 0..10 even and
         * row 1 has five on odd lanes 1..9.
         */
        val pins = (0 until ROWS).flatMap { row ->
            (0..10).filter { lane -> lane % 2 == row % 2 }.map { Pin(row, it) }
        }
        fun at(row: Int, lane: Int) = pins.firstOrNull { it.row == row && it.lane == lane }
    }

    fun bucketX(index: Int): Float = 40f + 56f * index.coerceIn(0, BUCKETS - 1)
    // Lanes past either wall bounce back inward.
    fun branch(lane: Int, direction: Int): Int = (lane + direction).let { if (it < 0) 1 else if (it > 10) 9 else it }
    /**
     * An even lane lands in bucket lane/2; an odd lane may fall either side, so lane 3 gives
     * buckets 1 and 2, while out-of-range lanes clamp and distinct drops duplicates.
     */
    fun terminalBuckets(lane: Int): List<Int> = if (lane % 2 == 0) listOf((lane / 2).coerceIn(0, BUCKETS - 1))
    else listOf((lane / 2).coerceIn(0, BUCKETS - 1), (lane / 2 + 1).coerceIn(0, BUCKETS - 1)).distinct()

    /**
     * Starts at 3 s and shrinks 5% per level, reaching the 0.25 s floor at level 49.
     */
    fun spawnInterval(level: Int) = maxOf(MIN_SPAWN_SECONDS, 3.0 * 0.95.pow(level.coerceAtLeast(0)))
    fun baseValue(level: Int) = 1.0 + level.coerceAtLeast(0)
    fun multipliers(level: Int) = initialMultipliers.map { it + level.coerceAtLeast(0) }
    /**
     * Levels 0 and 1 give 20 s, each further level removes one second, and the 5 s floor arrives
     * at level 16.
     */
    fun restSeconds(level: Int) = maxOf(MIN_REST_SECONDS, 20.0 - (level.coerceAtLeast(1) - 1))
    fun maxed(upgrade: Upgrade, level: Int) = when (upgrade) {
        Upgrade.SPAWN_RATE -> spawnInterval(level) <= MIN_SPAWN_SECONDS
        Upgrade.GOLD_PIN, Upgrade.GREEN_PIN -> level > 0 && restSeconds(level) <= MIN_REST_SECONDS
        else -> false
    }
    fun rawPrice(upgrade: Upgrade, level: Int): Double = kotlin.math.ceil(upgrade.baseCost * 1.15.pow(level.coerceAtLeast(0)))
    /**
     * Saturates at MAX_VALUE when either input is non-finite or b exceeds the room left below
     * MAX_VALUE.
     */
    fun add(a: Double, b: Double) = if (a.isFinite() && b.isFinite() && b <= maxOf(0.0, Double.MAX_VALUE - a)) a + b else Double.MAX_VALUE
    /**
     * Non-positive factors give 0, and the division test clamps products that would overflow.
     */
    fun multiply(a: Double, b: Double) = if (a <= 0.0 || b <= 0.0) 0.0 else if (a > Double.MAX_VALUE / b) Double.MAX_VALUE else a * b
    fun price(upgrade: Upgrade, level: Int, quantity: Int = 1): Double {
        // Any quantity other than 1 or 10 is priced as unaffordable.
        if (quantity !in listOf(1, 10)) return Double.MAX_VALUE; var total = 0.0
        repeat(quantity) {
            // Each unit is priced at its own level; ten BALL_VALUE from level 0 sum
            // ceil(10·1.15^k) for k 0..9.
            if (level.toLong() + it <= Int.MAX_VALUE) {
                val raw = rawPrice(upgrade, level + it)
                if (!raw.isFinite() || raw > Double.MAX_VALUE - total) return Double.MAX_VALUE
                total += raw
            } else return Double.MAX_VALUE
        }
        return total
    }
    fun purchaseAvailable(upgrade: Upgrade, level: Int, quantity: Int): Boolean {
        // A batch fails if any step would already be maxed, so buying ten needs ten unmaxed levels
        // ahead.
        return quantity in listOf(1, 10) && level >= 0 && level.toLong() + quantity <= Int.MAX_VALUE &&
            (0 until quantity).all { !maxed(upgrade, level + it) && rawPrice(upgrade, level + it).isFinite() } &&
            (0 until quantity).sumOf { rawPrice(upgrade, level + it) }.isFinite()
    }
    /**
     * Gold triples after the bucket multiplier: value 3 in a 5x bucket pays 45.
     */
    fun payout(value: Double, multiplier: Double, golden: Boolean) = multiply(multiply(value, multiplier), if (golden) 3.0 else 1.0)
    /**
     * Rounds up, so a value of 3 splits into two halves of 2.
     */
    fun splitValue(value: Double) = kotlin.math.ceil(value / 2.0)
}
