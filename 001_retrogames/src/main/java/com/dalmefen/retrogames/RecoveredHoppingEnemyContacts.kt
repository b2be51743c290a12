/*
 * Resolves one frame of contact between a hopping enemy and two players, the bot and the squid,
 * and returns updated copies with score rewards, events and an optional gold item position. The
 * bot is checked first (stomp, mode-2 kill or damage), then the squid (stomp, mode-3 kill or
 * damage). Local helpers record rewards and events from the enemy as it stands at each call, so
 * the order of copies and event calls decides what each event holds.
 */
package com.dalmefen.retrogames

// Contact handling for hopping enemies (types 23 and 30) against the bot and the squid.
object RecoveredHoppingEnemyContacts {
    enum class EventKind {
        BOT_STEP,
        BOT_DAMAGE,
        SQUID_STEP,
        SQUID_DAMAGE,
        ATTACK,
        GOLD_ITEM,
        SOUND,
    }

    data class Actor(
        val x: Float,
        val y: Float,
        val oldX: Float,
        val oldY: Float,
        val vx: Float,
        val vy: Float,
        val mode: Int = 0,
        val hitStop: Int = -1,
        val jumpType: Int = 0,
    )

    /**
     * Default mode 3 is the only mode in which apply reacts to contacts.
     */
    data class Enemy(
        val actor: Actor,
        val type: Int,
        val altitude: Int,
        val life: Int = 3,
        val steps: Int = 0,
        val gold: Boolean = false,
        val attacked: Boolean = false,
        val mode: Int = 3,
    )

    data class Flags(
        val botStep: Int = 0,
        val botDamage: Int = 0,
        val squidStep: Int = 0,
        val squidDamage: Int = 0,
        val squidGold: Int = 0,
    )

    data class Reward(val frames: Int, val x: Float, val y: Float)
    /**
     * Each event captures the enemy's type, altitude, life and gold at the moment it is recorded.
     */
    data class Event(
        val kind: EventKind,
        val type: Int,
        val altitude: Int,
        val life: Int,
        val gold: Boolean = false,
        val oldVx: Float = 0f,
        val newVx: Float = 0f,
        val facing: Float = 0f,
        val sound: String = "",
    )
    data class Result(
        val bot: Actor,
        val squid: Actor,
        val enemy: Enemy,
        val rewards: List<Reward>,
        val goldItem: Pair<Float, Float>?,
        val events: List<Event>,
    )

    // Contact flag values 2 and 3 count as touching.
    private fun touching(flag: Int) = flag and 1.inv() == 2

    fun apply(
        bot: Actor,
        squid: Actor,
        enemy: Enemy,
        flags: Flags,
        botFeet: Float,
        squidFeet: Float,
        stepTop: Float,
        botSquidRebounded: Boolean = false,
        crushPlaying: Boolean = false,
    ): Result {
        // Working copies are replaced through copy(), while the bot and squid parameters keep
        // their original vy for the stomp tests.
        var b = bot
        var s = squid
        var e = enemy
        var item: Pair<Float, Float>? = null
        val rewards = ArrayList<Reward>()
        val events = ArrayList<Event>()

        // The default position is read from the current enemy at each call, so it follows any
        // earlier kick.
        fun reward(frames: Int, x: Float = e.actor.x, y: Float = e.actor.y) {
            rewards.add(Reward(frames, x, y))
        }

        fun event(
            kind: EventKind,
            oldVx: Float = 0f,
            newVx: Float = 0f,
            facing: Float = 0f,
        ) {
            events.add(
                Event(
                    kind = kind,
                    type = e.type,
                    altitude = e.altitude,
                    life = e.life,
                    gold = e.gold,
                    oldVx = oldVx,
                    newVx = newVx,
                    facing = facing,
                ),
            )
        }

        fun sound(name: String) {
            events.add(Event(EventKind.SOUND, e.type, e.altitude, e.life, sound = name))
        }

        fun attack(vx: Float, vy: Float) {
            // The event is logged before the copy, so oldVx is the enemy's speed before the
            // attack.
            event(EventKind.ATTACK, e.actor.vx, vx)
            e = e.copy(actor = e.actor.copy(vx = vx, vy = vy), attacked = true)
        }

        fun goldKill(a: Actor) {
            reward(15)
            e = e.copy(life = 0, mode = 2)
            // Without horizontal speed, nudge the enemy away from the attacker by the smallest step.
            val kickX =
                if (a.vx * 0.7f != 0f) a.vx * 0.7f
                else if (e.actor.oldX - a.oldX < 0f) -Float.fromBits(0x34000000)
                else Float.fromBits(0x34000000)
            attack(kickX, RecoveredRaidersMath.fused(a.vy, 0.15f, 11f))
            sound("Away")
        }

        // Otherwise the result holds the inputs unchanged, with no rewards, item or events.
        if (e.mode == 3 && !crushPlaying) {
            // A stomp needs the flag to be exactly 2, while the other tests accept 2 or 3.
            if (stepTop < botFeet && bot.vy < 0f && flags.botStep == 2) {
                reward(if (b.mode == 2) 15 else 12)
                // Hit stop is reset to 0 except in mode 2, where the bot keeps its value.
                b = b.copy(vy = b.vy * 0.3f, hitStop = if (b.mode == 2) b.hitStop else 0)
                e = e.copy(life = 0, mode = 2)
                event(EventKind.BOT_STEP)
                when (e.type) {
                    2 -> sound("CrushSmall")
                    26 -> sound("CrushLeg")
                }
            } else if (b.mode == 2) {
                if (touching(flags.botStep)) goldKill(b)
            } else if (b.mode == 0 && touching(flags.botDamage)) {
                reward(-450, b.x, b.y + 80f)
                b = b.copy(mode = 1)
                // Facing is 2 when the enemy is at or left of the bot's x, otherwise 1.
                event(EventKind.BOT_DAMAGE, facing = if (e.actor.x <= b.x) 2f else 1f)
            }

            // The enemy mode is not checked again here, so the squid can still act on an enemy the
            // bot just stomped.
            if (botSquidRebounded) {
                // Squid contacts are skipped after a bot-squid rebound.
            } else if (s.mode != 3 && stepTop < squidFeet && squid.vy < 0f && flags.squidStep == 2) {
                if (e.gold) {
                    item =
                        when (e.type) {
                            23 -> e.actor.x to e.actor.y - 60f
                            // For type 30 the item is shifted 20 against the enemy's horizontal
                            // direction; other types give the pair (0, 0).
                            30 -> (e.actor.x + if (e.actor.vx < 0f) 20f else -20f) to e.actor.y - 55f
                            else -> 0f to 0f
                        }
                    event(EventKind.GOLD_ITEM)
                }
                s = s.copy(vy = 13f, jumpType = 2)
                event(EventKind.SQUID_STEP)
                // Gold is cleared only after the GOLD_ITEM event, so that event still records gold
                // as true.
                e = e.copy(gold = false)
                // The reward is chosen before steps increases: the first stomp gives 6, the second
                // 12, and every later one 18.
                val stompReward = intArrayOf(6, 12, 18)[e.steps.coerceIn(0, 2)]
                e = e.copy(steps = e.steps + 1)
                // The mode test reads life from before the decrement, so going from 1 to 0 sets
                // mode 2, while going from 3 to 2 keeps the mode. At altitude 0, life is unchanged
                // and the code goes to the Hop branch.
                if (e.altitude != 0) e = e.copy(life = (e.life - 1).coerceIn(0, 3), mode = if (e.life <= 1) 2 else e.mode)
                if (e.altitude != 0 && e.life <= 0) {
                    attack(0f, -8f)
                    // Example: a third stomp that kills gives 18 + 12 = 30.
                    reward(stompReward + 12)
                    when (e.type) {
                        23 -> sound("FallSaucer")
                        30 -> sound("FallWing")
                    }
                } else {
                    reward(stompReward)
                    sound("Hop")
                }
            } else if (s.mode == 3) {
                if (touching(flags.squidGold)) goldKill(s)
            } else if (s.mode == 0 && touching(flags.squidDamage)) {
                // Unlike the bot's damage penalty, this one is placed at the squid's position with
                // no offset.
                reward(-450, s.x, s.y)
                s = s.copy(mode = 1)
                event(EventKind.SQUID_DAMAGE)
            }
        }

        return Result(b, s, e, rewards, item, events)
    }
}
