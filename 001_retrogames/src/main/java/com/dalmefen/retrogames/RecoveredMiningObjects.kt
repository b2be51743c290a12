/*
 * Keeps a fixed pool of 20 obstacles and spawns, scrolls, breaks and recycles them chunk by chunk:
 * kind 0 rocks in three sizes, kind 1 coins placed in groups, and kind 2. Each spawn takes a
 * position from RecoveredMiningSpawn.candidate and keeps it only if RecoveredMiningSpawn.accepts
 * passes it against a snapshot of the whole pool. lastSpawnChunks holds, per kind, the chunk of
 * the last spawn, and shouldSpawn reads it. breakRock starts a crash clock, tickClocks advances
 * it, and updateActors frees the rock once the clock raises flag bit 1, so tickClocks must run
 * between those two calls.
 */
package com.dalmefen.retrogames

import com.dalmefen.retrogames.RecoveredRaidersMath.fused

class RecoveredMiningObjects(
    val random: RecoveredMiningSpawn.RandomState
) {
    class Obstacle {
        var state = 0
        var visible = false
        /**
         * Activity is derived from state, so nonzero counts as active; this includes state 2 from
         * breakRock, which keeps a crashing rock in its slot and in spawn checks.
         */
        var active: Boolean
            get() = state != 0
            set(value) {
                state = if (value) 3 else 0
                visible = value
            }
        var kind = 0
        var rockKind = -1
        var x = 0f
        var y = 0f
        var boundsHeight = 320f
        var scaleY = 1f
        var baseScaleY = 1f
        val crash = RecoveredMiningActor.Clock(16, false)
        val loop = RecoveredMiningActor.Clock(31, true).also { it.speed = 1f }

        /**
         * Footprint used in spawn overlap checks: rockKind 1 gives 120, rockKind 2 gives 320, any
         * other rock or any other kind gives 80, matching the size generateOne places with.
         */
        val size: Float
            get() = if (kind == 0) when (rockKind) {
                1 -> 120f
                2 -> 320f
                else -> 80f
            } else 80f
    }

    /**
     * Fixed capacity: once all 20 are active, free returns null and every spawn path silently
     * places nothing.
     */
    val pool = MutableList(20) { Obstacle() }
    /**
     * Indexed by kind; the starting -2 lets the kind 2 gap test pass at chunk 16, since 16 - (-2)
     * = 18.
     */
    val lastSpawnChunks = IntArray(3) { -2 }
    private val maximum = RecoveredMiningObjectData.maxima
    private val guarantee = RecoveredMiningObjectData.guarantees
    private val probabilities = RecoveredMiningObjectData.percentages
    private val rockMaximum = RecoveredMiningObjectData.rockMaxima
    private val rockWeight = RecoveredMiningObjectData.rockWeights
    private val wallMinimum = RecoveredMiningObjectData.minimumWall

    private fun free() = pool.firstOrNull { !it.active }

    private fun activate(
        obj: Obstacle,
        kind: Int,
        rockKind: Int,
        x: Float,
        y: Float
    ) {
        obj.active = true
        obj.kind = kind
        obj.rockKind = rockKind
        obj.x = x
        obj.y = y
        // The crash clock is left at speed 0 so it does not advance until breakRock sets its
        // speed.
        obj.crash.apply {
            frame = 0f
            speed = 0f
            flags = 0
        }
    }

    /**
     * kind, rockKind and baseScaleY are left as they were.
     */
    fun deactivate(obj: Obstacle) {
        obj.active = false
        obj.x = 0f
        obj.y = 0f
        obj.scaleY = 1f
    }

    fun breakRock(obj: Obstacle) {
        obj.state = 2
        obj.visible = true
        obj.crash.apply {
            frame = 0f
            speed = 1f
            flags = 0
        }
    }

    fun updateActors() {
        pool.forEach {
            if (it.state == 2 && it.crash.flags and 1 != 0) deactivate(it)
        }
    }

    /**
     * Shifts every slot, inactive ones included.
     */
    fun translate(x: Float, y: Float) = pool.forEach {
        it.x += x
        it.y += y
    }

    fun tickClocks() = pool.forEach {
        it.crash.tick()
        it.loop.tick()
    }

    fun scrollAndCull(speed: Float, chunk: Int) {
        pool.forEach { if (it.active) it.y += speed }
        pool.forEach {
            if (it.active && fused(it.baseScaleY * it.scaleY * it.boundsHeight, -0.5f, it.y) > 480f) {
                // Culling kind 2 at chunk 40 stores 24, so at chunk 41 the gap is 17 and passes;
                // only the pool and chance checks can then delay the next one.
                if (it.kind == 2) lastSpawnChunks[2] = chunk - 16
                deactivate(it)
            }
        }
    }

    fun generate(chunk: Int, sceneY: Float, playerGold: Boolean = false) {
        // Depth of the chunk's far edge, e.g. chunk 0 gives 1440 and chunk 2 gives 3360.
        val worldDepth = (chunk + 1) * 960f + 480f
        // Per-call tally, so each rock size is capped by rockMaximum within one chunk.
        val rockCounts = IntArray(3)
        if (chunk >= 16 && !playerGold) {
            if (pool.none { it.active && it.kind == 2 } &&
                chunk - lastSpawnChunks[2] >= 16 && generateChance(chunk, 2)
            ) {
                generateOne(chunk, worldDepth, sceneY, rockCounts, 2, -1)
            }
        }
        if (chunk >= 0) repeat(maximum[1]) {
            if (generateChance(chunk, 1) && free() != null) {
                val p = RecoveredMiningSpawn.candidate(
                    chunk, worldDepth, 80f, 80f, 200f, random
                )
                if (p != null && generateAccepts(sceneY, worldDepth, p, 1, 80f, true)) {
                    // Scales an unsigned 32-bit random word into [0, size).
                    val group = RecoveredMiningObjectData.coinGroups[((random.nextWord().toLong() and 0xffffffffL) *
                        RecoveredMiningObjectData.coinGroups.size ushr 32).toInt()]
                    // Each group is a flat list of x, y pairs offset from the candidate point; a
                    // group can be cut short when the pool fills.
                    for (i in group.indices step 2) {
                        val obj = free() ?: break
                        // On chunk 0 a coin is placed only if sceneY + offsetY + its dy + 40 lies
                        // below -480.
                        if (chunk >= 1 || sceneY + p.offsetY + group[i + 1] + 40f < -480f) {
                            activate(
                                obj,
                                1,
                                -1,
                                group[i] + p.x,
                                group[i + 1] + p.offsetY + sceneY
                            )
                            // Recorded only when at least one coin is actually placed.
                            lastSpawnChunks[1] = chunk
                        }
                    }
                }
            }
        }
        repeat(maximum[0]) {
            if (generateChance(chunk, 0)) {
                // Candidate sizes are those still under their cap with positive weight.
                val candidates = (0..2).filterTo(mutableListOf()) {
                    rockCounts[it] < rockMaximum[it] && rockWeight[it] > 0f
                }
                while (candidates.isNotEmpty()) {
                    val total = candidates.fold(0f) { sum, rock -> sum + rockWeight[rock] }
                    // Weighted pick: with weights 0.5, 0.3, 0.2 and threshold 0.6, cumulative
                    // reaches 0.5 and then 0.8, so size 1 is chosen.
                    val threshold = total * random.nextFloat()
                    var cumulative = 0f
                    // Fallback if rounding leaves the threshold not below the final cumulative
                    // sum.
                    var chosen = candidates.first()
                    for (kind in candidates) {
                        cumulative += rockWeight[kind]
                        if (threshold < cumulative) {
                            chosen = kind
                            break
                        }
                    }
                    // At most one rock per attempt; a size that cannot be placed is dropped and
                    // the draw repeats over the rest.
                    if (generateOne(chunk, worldDepth, sceneY, rockCounts, 0, chosen)) break
                    candidates.remove(chosen)
                }
            }
        }
    }

    private fun generateChance(chunk: Int, kind: Int) = RecoveredMiningSpawn.shouldSpawn(
        chunk,
        lastSpawnChunks[kind],
        guarantee[kind],
        probabilities[kind],
        random
    )

    private fun generateAccepts(
        sceneY: Float,
        worldDepth: Float,
        p: RecoveredMiningSpawn.Position,
        kind: Int,
        size: Float,
        coinSeparation: Boolean
    ) = RecoveredMiningSpawn.accepts(
        worldDepth - p.offsetY,
        p.x,
        sceneY + p.offsetY,
        size,
        size,
        kind,
        wallMinimum[kind],
        RecoveredMiningObjectData.maximumWall[kind],
        60f,
        60f,
        200f,
        coinSeparation,
        pool.map {
            // The snapshot includes inactive slots with their flag, leaving accepts to skip them.
            RecoveredMiningSpawn.Occupant(it.active, it.kind, it.x, it.y, it.size, it.size)
        }
    )

    /**
     * Tries up to 10 positions for one free slot; it returns false when the pool is full or every
     * try is rejected, and then the slot stays free.
     */
    private fun generateOne(
        chunk: Int,
        worldDepth: Float,
        sceneY: Float,
        rockCounts: IntArray,
        kind: Int,
        rockKind: Int
    ): Boolean {
        val obj = free() ?: return false
        val size = if (kind == 0) when (rockKind) {
            1 -> 120f
            2 -> 320f
            else -> 80f
        } else 80f
        repeat(10) {
            val p = RecoveredMiningSpawn.candidate(
                chunk, worldDepth, size, size, wallMinimum[kind], random
            )
            if (p != null && generateAccepts(sceneY, worldDepth, p, kind, size, false)) {
                activate(obj, kind, rockKind, p.x, sceneY + p.offsetY)
                lastSpawnChunks[kind] = chunk
                // Kind 2 passes rockKind -1 and is not counted.
                if (rockKind >= 0) rockCounts[rockKind]++
                return true
            }
        }
        return false
    }
}
