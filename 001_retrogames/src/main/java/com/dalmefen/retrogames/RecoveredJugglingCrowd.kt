/*
 * Fills a seat layout with jellies. initialize draws one of five patterns by weight, shuffles its
 * seats and places a first group directly on them. advance then walks one more jelly in from
 * off-screen each interval. Seat i is always paired with pool entry i, so spawned both counts
 * filled seats and names the next pool entry.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

internal class RecoveredJugglingCrowd(
    val random: RecoveredMiningSpawn.RandomState,
    val beatRandom: RecoveredMiningSpawn.RandomState
) {
    /**
     * All 144 jellies are allocated up front, and initialize resets every one before reuse.
     */
    val pool: List<RecoveredJugglingJelly> = List(144) { RecoveredJugglingJelly(random, beatRandom) }
    val seats = mutableListOf<RecoveredJugglingSeats.Seat>()
    var pattern = 0
    var interval = 120
    var counter = 0
    var spawned = 0

    fun initialize(entropy: Int, fish: List<Fish>) {
        interval = 120
        counter = 0
        spawned = 0
        pool.forEach(RecoveredJugglingJelly::reset)
        // A draw in [0, 100) is matched against running sums of the five pattern weights; if the
        // sums never pass the draw, pattern keeps its previous value.
        val draw = random.nextFloat() * 100f
        var total = 0f
        for (i in 0 until 5) {
            total += RecoveredJugglingJellyData.seatProbability[i]
            if (draw < total) {
                pattern = i
                break
            }
        }
        seats.clear()
        seats += RecoveredJugglingSeats.generate(pattern, random, beatRandom)
        // Each state word is derived from the previous one
        val a = seed(entropy, 1)
        val b = seed(a, 2)
        val c = seed(b, 3)
        val d = seed(c, 4)
        // The shuffle draws from a generator built only from entropy, so its swaps take no words
        // from random.
        val shuffled = RecoveredMiningSpawn.RandomState(a, b, c, d)
        // Fisher-Yates shuffle of the seat order
        for (i in seats.lastIndex downTo 1) seats.swap(i, integer(shuffled, i + 1))
        // Clamped so that no more jellies are placed at once than there are seats.
        val initial = range(
            RecoveredJugglingJellyData.seatInitialMin[pattern],
            RecoveredJugglingJellyData.seatInitialMax[pattern]
        ).coerceIn(0, seats.size)
        for (i in 0 until initial) {
            val seat = seats[i]
            pool[i].spawn(seat.x, seat.y)
            spawned++
        }
        nearest(fish)
    }

    fun advance(fish: List<Fish>) {
        if (spawned < seats.size) {
            val before = counter
            counter++
            if (interval <= before && pool.none { it.mode != 0 && (it.delay >= 0 || it.walking) }) {
                val seat = seats[spawned]
                pool[spawned].apply {
                    // The jelly enters at x 660 or -660, on the same side as its seat, with the
                    // seat as its target.
                    spawn(if (seat.x >= 0f) 660f else -660f, seat.y)
                    targetX = seat.x
                    targetY = seat.y
                }
                counter = 0
                spawned++
                interval = range(
                    RecoveredJugglingJellyData.seatIntervalMin[pattern],
                    RecoveredJugglingJellyData.seatIntervalMax[pattern]
                )
            }
        }
        nearest(fish)
    }

    private fun nearest(fish: List<Fish>) {
        // Only jellies within 1 unit of their target on both axes turn to a fish; with no active
        // fish, lookX and lookY stay unchanged.
        pool.filter {
            it.mode != 0 && abs(it.x - it.targetX) <= 1f && abs(it.y - it.targetY) <= 1f
        }.forEach { jelly ->
            fish.filter { it.mode != 0 }
                .minByOrNull { candidate ->
                    sqrt(
                        RecoveredRaidersMath.fused(
                            jelly.x - candidate.x,
                            jelly.x - candidate.x,
                            (jelly.y - candidate.y) * (jelly.y - candidate.y)
                        )
                    )
                }?.let {
                    jelly.lookX = it.x
                    jelly.lookY = it.y
                }
        }
    }

    fun tickActors() = pool.forEach { if (it.mode in 1..3) it.tickActor() }

    fun tickClocks() = pool.forEach(RecoveredJugglingJelly::tickClocks)

    fun rhythm(high: Boolean) = pool.filter { it.mode != 0 }.forEach { it.rhythm(high) }

    fun jump() = pool.filter { it.mode != 0 }.forEach { it.jump() }

    fun observeFish(fish: List<Fish>) = nearest(fish)

    fun render(p: Painter, width: Float, height: Float) =
        pool.forEach { it.render(p, width, height) }

    // Scales an unsigned 32-bit word into [0, bound)
    private fun integer(r: RecoveredMiningSpawn.RandomState, bound: Int) =
        ((r.nextWord().toLong() and 0xffffffffL) * bound ushr 32).toInt()

    /**
     * Returns a value in [minimum, maximum), e.g. 2 to 4 for bounds 2 and 5. Equal bounds still
     * consume a word and give minimum, while reversed bounds return minimum without drawing.
     */
    private fun range(minimum: Int, maximum: Int) =
        if (minimum > maximum) minimum else minimum + integer(random, maximum - minimum)

    /**
     * Int multiplication wraps on overflow, so each derived word stays within 32 bits.
     */
    private fun seed(previous: Int, salt: Int) = (previous xor (previous ushr 30)) * 1_812_433_253 + salt

    private fun MutableList<RecoveredJugglingSeats.Seat>.swap(first: Int, second: Int) {
        val value = this[first]
        this[first] = this[second]
        this[second] = value
    }

    data class Fish(val x: Float, val y: Float, val mode: Int)
}
