/*
 * Drives one jelly actor. spawn places it and draws a weighted behavior; tickActor walks it toward
 * its target, or, once there, picks a facing whenever a countdown runs out. rhythm and jump queue
 * a one-shot clip through pending. command restarts a clock and moves its index to the end of
 * order, which render uses as the paint sequence.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

class RecoveredJugglingJelly(val random: RecoveredMiningSpawn.RandomState, val beatRandom: RecoveredMiningSpawn.RandomState) {
    var x = 0f
    var y = 0f
    var oldX = 0f
    var oldY = 0f
    var mode = 0
    var paneX = 0f
    var paneY = 0f
    var paneFlags = 0
    var retro = true
    var behavior = 0
    var targetX = 0f; var targetY = 0f
    var lookX = 0f; var lookY = 0f
    var direction = 0
    var clip = 0
    var pending = -1
    var remaining = 0
    var delay = -1
    var walking = false
    /**
     * Clock 0 holds the facing or step frame; clocks 1 to 3 are the clips that selected() can
     * play.
     */
    val clocks = RecoveredJugglingJellyData.durations.map { RecoveredHoppingAnimation.Clock(it, false) }
    val order = mutableListOf(0, 1, 2, 3)
    init { reset() }
    // Scales an unsigned 32-bit random word into [0, bound).
    private fun RecoveredMiningSpawn.RandomState.integer(bound: Int) = (((nextWord().toLong() and 0xffffffffL) * bound) ushr 32).toInt()
    private fun command(index: Int, frame: Float, speed: Float = 0f) {
        clocks[index].apply { this.frame = frame; this.speed = speed; flags = 2048 }
        order.remove(index); order.add(index)
    }
    private fun selected() = clip.takeIf { it in 0..3 } ?: 0
    fun refresh() { val p = RecoveredRaidersDisplay.position(x, y, 40f, 40f, snap = retro); paneX = p.first; paneY = p.second; paneFlags = paneFlags or 0x10 }
    /**
     * The three commands reorder the list from [0,1,2,3] to [0,2,3,1], leaving clip 1 painted
     * last.
     */
    fun reset() { mode = 0; x = 0f; y = 0f; paneFlags = paneFlags and 1.inv(); refresh(); targetX = 0f; targetY = 0f; lookX = 0f; lookY = 0f; pending = -1; remaining = 0; delay = -1; command(2, 0f); command(3, 0f); command(1, 0f) }
    fun spawn(x: Float, y: Float) {
        paneFlags = paneFlags or 1; mode = 2; this.x = x; this.y = y; refresh(); targetX = x; targetY = y
        // Example: with weights 2,3,5 and a draw of 4, the running total passes 2 and then reaches
        // 5, so behavior becomes 1.
        val draw = random.integer(RecoveredJugglingJellyData.weights.sum())
        var total = 0
        for (i in 0..2) { total += RecoveredJugglingJellyData.weights[i]; if (draw < total) { behavior = i; return } }
    }
    private fun directionDelay(): Int {
        val index = behavior.takeIf { it in 0..2 } ?: 0
        val minimum = RecoveredJugglingJellyData.minimum[index]
        val maximum = RecoveredJugglingJellyData.maximum[index]
        // With minimum 30 and maximum 60 this yields 30 to 59; equal bounds give exactly minimum,
        // because integer(0) returns 0.
        return if (minimum <= maximum) minimum + random.integer(maximum - minimum) else minimum
    }
    fun rhythm(high: Boolean) {
        // Fires only when no clip 1 to 3 is running, and not while a jump delay is still active.
        if ((delay < 0 || clip != 1) && !walking && (1..3).none { clocks[it].speed != 0f }) {
            clip = if (high) 2 else 3; pending = 0; walking = false; remaining = clocks[clip].duration
            command(0, 4f); delay = 45 + beatRandom.integer(11)
        }
    }
    /**
     * The pending wait is the top four bits of a word, so the clip starts 0 to 15 ticks later.
     */
    fun jump() { clip = 1; pending = (random.nextWord() ushr 28); delay = 45 + random.integer(11) }
    fun tickActor() {
        // When pending counts down past 0, clips 2 and 3 are reset and the selected clip starts at
        // speed 1 for its full duration.
        oldX = x; oldY = y; if (delay >= 0) delay--
        if (pending >= 0) { val before = pending; pending--; if (before == 0) {
            command(2, 0f); command(3, 0f); val index = selected(); command(index, 0f, 1f); walking = false; remaining = clocks[index].duration; command(0, 4f)
        } }
        // Movement and facing changes wait while the selected clip plays or a delay is active.
        if (clocks[selected()].speed != 0f || delay >= 0) return
        if (abs(x - targetX) > 1f || abs(y - targetY) > 1f) {
            if (walking) { val before = remaining; remaining--; if (before > 0) return; remaining = directionDelay(); walking = false; return }
            val sign = if (targetX - x < 0f) -1f else 1f
            val step = sign * 1.5f
            // Snaps onto targetX when closer than one 1.5 step, so the actor never overshoots; y
            // is not moved here.
            if (abs(x - targetX) < abs(step)) { x = targetX; refresh() } else { x += step; y += 0f; refresh() }
            command(0, if (targetX <= x) 0f else 1f); return
        }
        val before = remaining; remaining--; if (before > 0) return
        when (behavior) {
            0 -> direction = 4
            // At 200 units or more from the look point it uses facings 5, 6, 0 or 1; nearer, it
            // uses 4, 2 or 3, split by the signs of dy and dx.
            1 -> { val dy = y - lookY; val dx = x - lookX; direction = if (Math.sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy).toDouble()).toFloat() >= 200f) if (dy <= 0f) if (dx >= 0f) 5 else 6 else if (dx >= 0f) 0 else 1 else if (dy <= 0f) 4 else if (dx >= 0f) 2 else 3 }
            2 -> direction = random.integer(7)
        }
        remaining = directionDelay(); command(0, direction.toFloat()); walking = false
    }
    fun tickClocks() { clocks.forEach(RecoveredHoppingAnimation.Clock::tick) }
    fun render(p: Painter, width: Float, height: Float) {
        // Nothing is drawn until spawn has set mode and bit 1 of paneFlags; reset clears that bit
        // again.
        if (mode == 0 || paneFlags and 1 == 0) return
        RaidersActor.bank("Twin_Jelly").render(p, width, height, paneX, paneY, *order.map { RaidersActor.Clip(RecoveredJugglingJellyData.names[it], clocks[it].frame) }.toTypedArray())
    }
}
