/*
 * Runs the enemy's animation clocks and the order their clips are listed in. Every change goes
 * through command, which sets a clock's frame and speed and moves its index to the end of order,
 * so the last-touched clip is listed last. contact maps gameplay events to these commands, and
 * clips pairs each ordered index with its name and current frame.
 */
package com.dalmefen.retrogames

import com.dalmefen.retrogames.RecoveredHoppingEnemyContacts.Event
import com.dalmefen.retrogames.RecoveredHoppingEnemyContacts.EventKind

class RecoveredHoppingEnemyAnimation {
    val clocks = RecoveredHoppingData.enemyDurations.mapIndexed { i, d ->
        RecoveredHoppingAnimation.Clock(d, RecoveredHoppingData.enemyLoops[i])
    }
    val order = mutableListOf<Int>()

    private fun command(i: Int, frame: Float, speed: Float, play: Boolean = false) {
        clocks[i].apply {
            this.frame = frame
            this.speed = speed
            // Setting flags to 0x800 clears the low bit that the actor polls; play also sets
            // loopByte from the clock's loop setting.
            flags = 0x800
            if (play) loopByte = if (loops) 1 else 0
        }
        order.remove(i)
        order += i
    }

    private fun stop(i: Int) = command(i, 0f, 0f)
    private fun play(i: Int) = command(i, 0f, 1f, true)

    fun reset() {
        for (i in intArrayOf(8, 4, 5, 6, 7, 2, 3, 9)) {
            val frame = when (i) {
                // Clocks 4 and 5 park on their last frame, the others on frame 0, all paused.
                4, 5 -> clocks[i].duration.toFloat()
                else -> 0f
            }
            command(i, frame, 0f)
        }
    }

    fun spawn(type: Int, vx: Float, gold: Boolean) {
        reset()
        // Frame 1 for negative vx, 0 otherwise.
        command(0, if (vx < 0f) 1f else 0f, 0f)
        play(if (type == 26) 3 else 2)
        command(9, if (gold) 1f else 0f, 0f)
        // Type 30 gives frame 2, 26 gives 3, 23 gives 1, others 0.
        command(1, when (type) { 30 -> 2f; 26 -> 3f; 23 -> 1f; else -> 0f }, 0f)
    }

    fun resumeMove(type: Int) = play(if (type == 26) 3 else 2)

    fun tick() = clocks.forEach(RecoveredHoppingAnimation.Clock::tick)

    fun clips(): Array<RaidersActor.Clip> = order.map {
        RaidersActor.Clip(RecoveredHoppingData.enemyClipNames[it], clocks[it].frame)
    }.toTypedArray()

    fun contact(e: Event) {
        when (e.kind) {
            EventKind.SQUID_STEP -> {
                if (e.life > 0) {
                    // At altitude 0 a living enemy stops both move clips and plays 5; otherwise it
                    // plays 4.
                    if (e.altitude == 0) { stop(2); stop(3); play(5) } else play(4)
                }
                if (e.gold) stop(9)
            }
            EventKind.BOT_STEP -> {
                stop(2); stop(3)
                val crush = if (e.type == 26) 7 else 6
                // If clip 5 is idle, crush plays from frame 0; otherwise clip 5 stops and crush
                // starts at frame 4 or 12.
                if (clocks[5].speed == 0f) play(crush) else {
                    stop(5); command(crush, if (e.type == 26) 4f else 12f, 1f)
                }
            }
            EventKind.ATTACK -> {
                val d = clocks[8].duration
                // With duration 20, both speeds non-positive give frame 5, new non-positive only
                // gives 0, old non-positive only gives 4, and both positive give 20; the clip runs
                // forward for non-positive new vx, backward otherwise.
                val f = when {
                    e.newVx <= 0f && e.oldVx <= 0f -> d / 4f
                    e.newVx <= 0f -> 0f
                    e.oldVx <= 0f -> d * .25f - 1f
                    else -> d.toFloat()
                }
                command(8, f, if (e.newVx <= 0f) 1f else -1f)
            }
            else -> Unit
        }
    }
}
