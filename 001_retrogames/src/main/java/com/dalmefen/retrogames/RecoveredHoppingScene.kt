/*
 * Steps the hopping game one frame at a time and collects that frame's sound names and a feedback
 * code. `advance` runs the world step with clocks held back, and moves the actors through a
 * callback inside that step. It then culls and spawns enemies, generates coins and rebuilds the
 * pairwise contact history. Next it resolves enemy, coin and gold-item contacts, finishes the
 * timer and ticks all clocks last. `ready` runs the same world step and history update without the
 * timer, spawning or contact handling. Both depend on the collider order staying fixed, because
 * the history matrix is indexed by that order.
 */
package com.dalmefen.retrogames

/**
 * Runs the hopping game one frame at a time: advances the world and its actors,
 * keeps a pairwise contact history between colliders, and resolves enemy, coin
 * and gold-item contacts before the clocks are ticked.
 */
internal class RecoveredHoppingScene(seed: Int) {
    val world: RecoveredHoppingWorld = RecoveredHoppingWorld()
    val timer: RecoveredHoppingTimer = RecoveredHoppingTimer()
    /**
     * One random state is shared by the generator and the coins, so draws made by one shift the
     * sequence the other sees.
     */
    val random: RecoveredMiningSpawn.RandomState =
        RecoveredMiningSpawn.RandomState(123456789, 362436069, 521288629, seed)
    val generator: RecoveredHoppingGenerator = RecoveredHoppingGenerator(random).apply { reset() }
    val coins: RecoveredHoppingCoins = RecoveredHoppingCoins(random)
    val gold: RecoveredHoppingGold = RecoveredHoppingGold()
    val floatText: RecoveredHoppingFloatText = RecoveredHoppingFloatText()
    /**
     * Ten slots, each indexed the same as `generator.pool`; they take 8 colliders each, so the
     * coins begin at 6 + 10 × 8 = 86.
     */
    val enemies: MutableList<RecoveredHoppingEnemyActor> = MutableList(10) {
        RecoveredHoppingEnemyActor(0, 0, 0f, 0f, 0f, false, false)
    }
    /**
     * In `advance`, a later assignment overwrites an earlier one: a coin pickup (1) after enemy
     * damage (3) leaves 1.
     */
    var feedback: Int = 0
        private set
    val sounds: MutableList<String> = ArrayList()

    private data class Collider(val shape: RecoveredRaidersCollision.Shape, val active: Boolean)

    /**
     * Symmetric per-pair state that starts at 1 everywhere; 93 leaves room for 7 coin colliders
     * after index 86.
     */
    private val history: Array<IntArray> = Array(93) { IntArray(93) { 1 } }

    /**
     * Drains and discards sounds queued before this frame so they never reach `sounds`.
     */
    private fun beginSounds() {
        sounds.clear()
        world.animation?.drainSounds()
    }

    /**
     * Keeps the sounds queued during the world step; jumpType 1 picks "JumpLarge".
     */
    private fun heroSounds(bounced: Boolean) {
        world.animation?.drainSounds()?.let { sounds.addAll(it) }
        if (bounced) sounds.add(if (world.squid.jumpType == 1) "JumpLarge" else "Jump")
    }

    // Collider order fixes the history indices: 0-1 robot, 2-4 squid, 5 gold item,
    // then 8 per enemy starting at 6, then the coins starting at 86.
    private fun colliders(): List<Collider> {
        val bot = world.robot
        val squid = world.squid
        val result = ArrayList<Collider>()
        fun add(x: Float, y: Float, scale: Float, width: Float, height: Float, active: Boolean = true) {
            result.add(Collider(RecoveredRaidersCollision.Shape(0, x, y, scale, width, height), active))
        }
        // A gold robot grows both of its boxes by 1.4; `enemyContacts` uses the same factor for
        // its stomp line.
        val botScale = if (bot.gold) 1.4f else 1f
        add(bot.x, bot.y, botScale, 150f, 85f)
        add(bot.x, bot.y, botScale, 75f, 60f)
        add(squid.x, squid.y, squid.scale, 85f, 70f)
        add(squid.x, squid.y, squid.scale, 45f, 55f)
        add(squid.x, squid.y, squid.scale, 120f, 100f)
        add(gold.state.x, gold.state.y, 1f, 72f, 72f, gold.state.mode == 3)
        for (enemy in enemies) {
            val actor = enemy.state
            val body = actor.actor
            // Every slot has boxes for all four types so indices never move; only the pair
            // matching the current type, in mode 3, is active. For example, slot 2 of type 23 uses
            // 6 + 16 + 2 = 24 and 25.
            for (type in listOf(2, 23, 30, 26)) {
                val active = actor.mode == 3 && actor.type == type
                val widths = when (type) {
                    2 -> 70f to 104f
                    23 -> 115f to 170f
                    30 -> 120f to 175f
                    else -> 120f to 180f
                }
                val heights = when (type) {
                    2 -> 50f to 60f
                    23 -> 40f to 53f
                    30 -> 45f to 53f
                    else -> 70f to 80f
                }
                // Types 26 and 30 shift their first box right by one unit.
                add(body.x + if (type == 26 || type == 30) 1f else 0f, body.y, 1f, widths.first, heights.first, active)
                add(body.x, body.y, 1f, widths.second, heights.second, active)
            }
        }
        for (coin in coins.pool) add(coin.x, coin.y, 1f, 72f, 72f, coin.active)
        return result
    }

    /**
     * Only the lower triangle is computed and then mirrored. Overlap is tested only when both
     * colliders are active, and the new state comes from the old one through
     * `RecoveredRaidersCollision.history`.
     */
    private fun updateHistory() {
        val colliders = colliders()
        for (index in colliders.indices) {
            for (other in 0 until index) {
                val active = colliders[index].active && colliders[other].active
                val next = RecoveredRaidersCollision.history(
                    history[index][other],
                    active && RecoveredRaidersCollision.overlaps(colliders[index].shape, colliders[other].shape),
                    active
                )
                history[index][other] = next
                history[other][index] = next
            }
        }
    }

    /**
     * States 2 and 3 count as contact; 1, the initial value, does not.
     */
    private fun touching(a: Int, b: Int): Boolean = history[a][b] in 2..3

    /**
     * Passed as a callback so that actors move inside the world step; the gold item follows the
     * robot, and only enemies in modes 1–3 move.
     */
    private fun actorUpdates() {
        gold.advanceActor(world.robot.x, world.robot.y)
        for (enemy in enemies) if (enemy.state.mode in 1..3) enemy.advanceActor()
        coins.tickActors()
        floatText.tickActors()
    }

    /**
     * Runs after contacts because the world step is called with deferClocks = true, so contact
     * code reads this frame's clock speeds before they advance.
     */
    private fun tickClocks() {
        world.animation?.tick()
        gold.clock.tick()
        for (enemy in enemies) enemy.animation.tick()
        coins.tickClocks()
        floatText.tickClocks()
    }

    /**
     * Frame with no timer, spawning or contacts, but the history still updates so it is current
     * when `advance` starts.
     */
    fun ready(
        axis: Float = 0f,
        heldMask: Int = 0,
        pressed: Boolean = false,
        enabled: Boolean = false
    ) {
        beginSounds()
        val jumped = world.advance(axis, heldMask, pressed, enabled, deferClocks = true, onActorsUpdated = { actorUpdates() })
        heroSounds(jumped)
        updateHistory()
        tickClocks()
    }

    fun advance(axis: Float, heldMask: Int, pressed: Boolean): Boolean {
        feedback = 0
        beginSounds()
        // Captured inside the callback, giving the squid's x right after the actors move, not
        // after the rest of the world step.
        var fallX = 0f
        val jumped = world.advance(
            axis = axis,
            heldMask = heldMask,
            pressed = pressed,
            enabled = true,
            timerFrames = timer.frames,
            deferClocks = true,
            onActorsUpdated = {
                actorUpdates()
                fallX = world.squid.x
            }
        )
        if (jumped) feedback = 1
        heroSounds(jumped)
        if (world.fallAward != 0 && timer.frames > 0) {
            floatText.spawn(world.fallAward, fallX, -300f)
        }
        // Throws IllegalStateException if the world step left no timer value.
        timer.frames = checkNotNull(world.timerAfterFall)
        if (world.fallAward != 0) feedback = 3

        for (index in enemies.indices) {
            val state = enemies[index].state
            val actor = state.actor
            // Culls an enemy that leaves the side it is moving toward, or falls below the bottom.
            // Example: vx = 2 and x = 660 gives 645 > 640, so it is culled.
            if (actor.vx > 0f && actor.x - 15f > 640f ||
                actor.vx < 0f && actor.x + 15f < -640f ||
                actor.y + 20f < -480f
            ) {
                enemies[index].cull()
            }
            // Copies each slot after culling, so the generator sees freed slots and current
            // positions.
            generator.pool[index].apply {
                mode = enemies[index].state.mode
                type = state.type
                altitude = state.altitude
                x = actor.x
                y = actor.y
                vx = actor.vx
                vy = actor.vy
                gold = enemies[index].persistentGold
            }
        }
        // A non-null result is the slot index to fill from the generator's prepared entry.
        generator.advance(timer.elapsedFrames, coins.delivered, world.robot.gold, world.squid.gold)
            ?.let { index ->
                generator.pool[index].let {
                    enemies[index].spawn(it.type, it.altitude, it.x, it.y, it.vx, it.gold)
                }
            }
        coins.generate(timer.elapsedFrames, world.squid.x, world.squid.scale)
        // Rebuilt after spawning and coin generation so that contacts include the new actors.
        updateHistory()
        enemyContacts()

        for (coinIndex in coins.pool.indices) {
            val coin = coins.pool[coinIndex]
            // A coin older than 20 frames is taken by robot box 0. Once the squid's
            // recoveryCounter reaches 90, it is also taken by squid box 4 when the squid is gold,
            // or box 2 otherwise.
            if (coin.active && coin.age > 20 &&
                (
                    touching(86 + coinIndex, 0) ||
                        world.squid.recoveryCounter >= 90 &&
                        touching(
                            86 + coinIndex,
                            if (world.squid.gold) 4 else 2
                        )
                    )
            ) {
                award(63, coin.x, coin.y)
                coins.collect(coin)
                feedback = 1
                sounds.add("GetCoin")
            }
        }
        // Gold item (collider 5) touching the robot's outer box.
        if (touching(5, 0)) {
            gold.reset()
            world.robotState(2)
            world.squidState(3, true)
            feedback = 1
            sounds.add("GetIkura")
        }
        if (world.animation?.robotGoldEnded == true) sounds.add("MutekiEnd")
        // The timer finishes before the clocks tick, and its result is the return value.
        val expired = timer.finishFrame()
        tickClocks()
        return expired
    }

    private fun enemyContacts() {
        // Throws if the world has no animation; the robot and squid are reread on each pass so the
        // next enemy sees velocities already changed by this one.
        val animation = checkNotNull(world.animation)
        for (enemyIndex in enemies.indices) {
            val bot = world.robot
            val squid = world.squid
            val botActor = RecoveredHoppingEnemyContacts.Actor(
                bot.x, bot.y, world.robotOldX, world.robotOldY, bot.vx, bot.vy,
                animation.robotMode, bot.hitStopCounter
            )
            val squidActor = RecoveredHoppingEnemyContacts.Actor(
                squid.x, squid.y, world.squidOldX, world.squidOldY, squid.vx, squid.vy,
                animation.squidMode, jumpType = squid.jumpType
            )
            val type = enemies[enemyIndex].state.type
            // The offsets 0, 2, 4 and 6 follow the box order 2, 23, 30, 26; any other type falls
            // back to the type-2 pair, which is inactive because the type does not match.
            val base = 6 + enemyIndex * 8 + when (type) {
                23 -> 2
                26 -> 6
                30 -> 4
                else -> 0
            }
            // The second box (base+1) is checked against robot box 0 and squid boxes 2 and 4; the
            // first box (base) against robot box 1 and squid box 3.
            val flags = RecoveredHoppingEnemyContacts.Flags(
                history[base + 1][0],
                history[base][1],
                history[base + 1][2],
                history[base][3],
                history[base + 1][4]
            )
            val clocks = enemies[enemyIndex].animation.clocks
            val result = RecoveredHoppingEnemyContacts.apply(
                botActor, squidActor, enemies[enemyIndex].state, flags,
                botActor.oldY - 42.5f * if (bot.gold) 1.4f else 1f,
                squidActor.oldY - 35f * squid.scale,
                enemies[enemyIndex].state.actor.y,
                world.lastRebound,
                clocks[6].speed != 0f || clocks[7].speed != 0f
            )
            // Written back after each enemy so later enemies in the loop act on updated
            // velocities.
            world.robot = bot.copy(
                vx = result.bot.vx, vy = result.bot.vy,
                hitStopCounter = result.bot.hitStop
            )
            world.squid = squid.copy(vx = result.squid.vx, vy = result.squid.vy, jumpType = result.squid.jumpType)
            enemies[enemyIndex].applyContact(result.enemy, result.events)
            for (event in result.events) {
                when (event.kind) {
                    RecoveredHoppingEnemyContacts.EventKind.BOT_DAMAGE -> {
                        world.robotState(1)
                        animation.damageFacing(event.facing)
                        feedback = 3
                        sounds.addAll(animation.drainSounds())
                    }
                    RecoveredHoppingEnemyContacts.EventKind.SQUID_DAMAGE -> {
                        world.squidState(1)
                        feedback = 3
                        sounds.addAll(animation.drainSounds())
                    }
                    RecoveredHoppingEnemyContacts.EventKind.BOT_STEP,
                    RecoveredHoppingEnemyContacts.EventKind.SQUID_STEP -> feedback = 1
                    RecoveredHoppingEnemyContacts.EventKind.SOUND -> sounds.add(event.sound)
                    else -> {}
                }
            }
            result.goldItem?.let { gold.spawn(it.first, it.second) }
            for (reward in result.rewards) award(reward.frames, reward.x, reward.y)
        }
    }

    /**
     * Float text appears only while time remains, but the frames are always added.
     */
    private fun award(frames: Int, x: Float, y: Float) {
        if (timer.frames > 0) floatText.spawn(frames, x, y)
        timer.add(frames)
    }
}
