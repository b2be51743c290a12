package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Run-local enemy generator with a ten-slot enemy pool and eight frame clocks.
 */
class RecoveredHoppingGenerator(val random: RecoveredMiningSpawn.RandomState) {
    data class Enemy(
        var mode: Int = 0, var type: Int = 2, var altitude: Int = 0,
        var x: Float = 0f, var y: Float = 0f, var vx: Float = 0f, var vy: Float = 0f, var gold: Boolean = false,
    )

    val pool = List(10) { Enemy() }
    /** Clocks 0-2 hold per-altitude spawn delays, 3-5 count frames since each altitude's
     * last spawn, 6 counts frames since any spawn and 7 counts frames in which a gold
     * enemy could appear but none is present. */
    val clocks = IntArray(8)

    /** Uniform integer in [0, bound) from the high half of a 32-bit word times bound. */
    private fun index(bound: Int) = (((random.nextWord().toLong() and 0xffffffffL) * bound.toLong()) ushr 32).toInt()

    fun reset() {
        clocks.fill(0)
        for (a in 0..2) {
            // The delay is 60 to 180 frames. Setting the since-spawn count equal to it lets that
            // altitude qualify after the first increment in advance.
            val first = 60 + index(121)
            clocks[a] = first
            clocks[a + 3] = first
        }
    }

    /** Spawn at most one enemy and return its slot index. */
    fun advance(elapsedFrames: Int, delivered: Int, botGold: Boolean, squidGold: Boolean): Int? {
        // During the first 15 frames no clock advances either.
        if (elapsedFrames <= 15) return null
        val phase = RecoveredHoppingData.phases[RecoveredHoppingSpawn.phase(delivered)]
        val active = pool.filter { it.mode == 3 }
        val counts = IntArray(3)
        for (slot in active) counts[slot.altitude.coerceIn(0, 2)]++
        val gold = pool.any { it.mode != 0 && it.gold }
        if (active.size < phase.enemyMaximum) clocks[6]++
        for (altitude in 0..2) clocks[altitude + 3]++
        if (phase.goldProbability > 0f && !gold && !botGold && !squidGold) clocks[7]++
        if (clocks[6] < phase.intervalCoefficient * 20f || active.size >= phase.enemyMaximum) return null
        // An altitude qualifies while under its cap and once its frames since spawn exceed its
        // delay.
        val altitudes = (0..2).filter { counts[it] < phase.altitudeMaxima[it] && clocks[it] < clocks[it + 3] }
        if (altitudes.isEmpty()) return null
        val altitude = altitudes[index(altitudes.size)]
        val candidates = RecoveredHoppingData.enemies.filter { it.altitude == altitude && (phase.weights[it.type] ?: 0) > 0 }
        if (candidates.isEmpty()) return null
        // Weighted pick over the candidates' phase weights.
        var pick = index(candidates.sumOf { phase.weights.getValue(it.type) })
        // With weights 3 and 1, pick is in 0..3, so 0-2 select the first candidate and 3 the
        // second.
        val enemy = candidates.first { pick -= phase.weights.getValue(it.type); pick < 0 }
        // Clocks were already advanced, so a full pool only delays the spawn.
        val slot = pool.indexOfFirst { it.mode == 0 }; if (slot < 0) return null
        var spawnX = 655f
        // Refuses a spawn too close to a same-type enemy on this altitude moving the same way.
        fun accepted(): Boolean {
            val ahead = if (spawnX < 0f) 1 else -1
            return pool.none { it.mode != 0 && it.type == enemy.type && it.altitude == altitude && (if (it.vx < 0f) -1 else 1) == ahead && abs(it.x - spawnX) < 180f }
        }
        // A random side is tried first and flipped if refused; the line after rechecks whichever
        // side remains.
        if (phase.bothSides) {
            if ((random.nextWord() and 1) != 0) spawnX = -spawnX
            if (!accepted()) spawnX = -spawnX
        }
        if (!accepted()) return null
        val eligible = phase.goldProbability > 0f && clocks[7] > 0 && altitude == 2 && !gold && !botGold && !squidGold
        // Drawn even when not eligible, so each spawn consumes the same random values.
        val goldDraw = random.nextFloat() * 100f
        // Gold comes with goldProbability percent chance, or is forced once clocks[7] exceeds
        // goldGuarantee.
        val roll = eligible && (goldDraw < phase.goldProbability || phase.goldGuarantee < clocks[7])
        val height = if (enemy.type == 2) 80f else 160f
        val bottom = when (altitude) { 0 -> -420f; 1 -> -50f; else -> 220f }
        pool[slot].apply {
            mode = 3; type = enemy.type; this.altitude = altitude; x = spawnX
            // Centres the enemy on its altitude's floor, e.g. type 2 at altitude 1 gives -50 + 40
            // - offset. Velocity sign flips by side.
            y = bottom + height * .5f - enemy.offset; vx = if (spawnX <= 0f) enemy.velocity else -enemy.velocity
            vy = 0f; this.gold = roll
        }
        clocks[6] = 0; clocks[altitude + 3] = 0
        // E.g. coefficient 1.5 and draw 100 give a 240-frame delay, truncated.
        clocks[altitude] = (phase.intervalCoefficient * (60 + index(121))).toInt()
        if (roll) clocks[7] = 0
        return slot
    }
}
