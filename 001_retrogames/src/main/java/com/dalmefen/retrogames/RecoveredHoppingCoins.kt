/*
 * Runs a fixed pool of seven reusable coins. Spawns place coins through RecoveredHoppingSpawn
 * using a seeded random state, the ticks age and animate them, generate times new spawns by the
 * current phase, and collect retires coins touched by the robot or a recovered squid. delivered
 * counts every collection and selects the phase.
 */
package com.dalmefen.retrogames

class RecoveredHoppingCoins(val random: RecoveredMiningSpawn.RandomState) {
    class Coin(
        var active: Boolean = false,
        var x: Float = 0f,
        var y: Float = 0f,
        var age: Int = 0
    ) {
        val clock = RecoveredHoppingAnimation.Clock(5, false)
        var oldX = 0f
        var oldY = 0f
    }

    val pool = List(7) { Coin() }
    var spawnClock = 40; private set
    var delivered = 0; private set

    /**
     * Seeds the random state with three fixed values and puts the caller's seed in the fourth
     * slot.
     */
    constructor(seed: Int) : this(
        RecoveredMiningSpawn.RandomState(
            123456789,
            362436069,
            521288629,
            seed
        )
    )

    /**
     * Must stay below pool, because initializers run in declaration order and spawn reads pool; it
     * attempts three opening coins at squid x -300.
     */
    init {
        repeat(3) { spawn(-300f, 1f) }
    }

    val phase: Int get() = RecoveredHoppingSpawn.phase(delivered)
    private fun spawn(squidX: Float, squidScale: Float): Boolean {
        val source = pool.map {
            RecoveredHoppingSpawn.Coin(it.active, it.x, it.y)
        }
        val placement = RecoveredHoppingSpawn.coin(
            random,
            squidX,
            squidScale,
            source
        )
        if (placement === null) return false
        val coin = pool[placement.slot]
        coin.active = true; coin.x = placement.x; coin.y = placement.y; coin.age = 0
        coin.clock.frame = 0f; coin.clock.speed = 1f; coin.clock.flags = 2048; coin.clock.loopByte = 0
        return true
    }

    /**
     * oldX and oldY keep the previous position, and age counts these ticks and gates pickup below.
     */
    fun tickActors() { pool.forEach { if (it.active) { it.oldX = it.x; it.oldY = it.y; it.age++ } } }
    fun tickClocks() { pool.forEach { it.clock.tick() } }

    fun generate(elapsedFrames: Int, squidX: Float, squidScale: Float) {
        if (elapsedFrames <= 15) return
        val phaseData = RecoveredHoppingData.phases[phase]
        // coinClock gets the current clock, the active count and the phase limits, is handed spawn
        // as a lambda, and returns the next clock value.
        spawnClock = RecoveredHoppingSpawn.coinClock(
            spawnClock,
            pool.count { it.active },
            phaseData.coinMaximum,
            phaseData.coinInterval
        ) { spawn(squidX, squidScale) }
    }

    fun collect(world: RecoveredHoppingWorld): Int {
        val b = world.robot; val s = world.squid
        val bot = RecoveredRaidersCollision.Shape(
            0,
            b.x,
            b.y,
            if (b.gold) 1.4f else 1f,
            150f, 85f
        )
        val squid = RecoveredRaidersCollision.Shape(
            0,
            s.x,
            s.y,
            s.scale,
            if (s.gold) 120f else 85f,
            if (s.gold) 100f else 70f
        )
        var count = 0
        for (coin in pool) {
            // A coin cannot be picked up until it is over 20 ticks old, and the squid only
            // collects once its recoveryCounter reaches 90.
            if (coin.active && coin.age > 20) {
                val pickup = RecoveredRaidersCollision.Shape(0, coin.x, coin.y, 1f, 72f, 72f)
                if (RecoveredRaidersCollision.overlaps(pickup, bot) || (s.recoveryCounter >= 90 && RecoveredRaidersCollision.overlaps(pickup, squid))) {
                    collect(coin); count++
                }
            }
        }
        return count
    }
    /**
     * Also increments delivered, which can advance phase; clear resets slots without touching
     * delivered or spawnClock.
     */
    fun collect(coin: Coin) {
        coin.active = false; coin.x = 0f; coin.y = 0f; coin.age = 0
        coin.clock.frame = 0f; coin.clock.speed = 0f; coin.clock.flags = 2048
        delivered++
    }
    fun clear() { pool.forEach { it.active = false; it.x = 0f; it.y = 0f; it.age = 0; it.clock.frame = 0f; it.clock.speed = 0f; it.clock.flags = 2048 } }
}
