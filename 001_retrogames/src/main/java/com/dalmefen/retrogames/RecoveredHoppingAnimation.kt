/*
 * Animates a robot and a squid through two banks of clip clocks, each clip holding a playhead, a
 * playback speed and per-tick event flags. Game code switches modes through robotState,
 * squidState, jump, fall, recovered and damageFacing, and calls per-step hooks that read clip
 * flags and speeds to start, stop or retarget clips through command. tick then advances every
 * clock. Each commanded clip moves to the end of its order list, so robotClips and squidClips list
 * clips from least to most recently commanded. Sound cue names queue up until drainSounds empties
 * the queue.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.max

class RecoveredHoppingAnimation {
    class Clock(
        val duration: Int,
        val loops: Boolean,
    ) {
        private var position = 0f

        /**
         * Setting frame moves displayFrame too, so a commanded jump shows at once instead of one
         * tick later.
         */
        var frame: Float
            get() = position
            set(value) {
                position = value
                displayFrame = value
            }

        /**
         * Holds the position from before the latest tick's step.
         */
        var displayFrame = 0f
            private set

        var speed = 0f
        /**
         * command writes 0x800 back, which also clears any event bits left from an earlier tick.
         */
        var flags = 0x800
        /**
         * Chooses which event bit an end raises: 0 raises 0x1, 1 or 2 raise 0x4 forward or 0x8
         * backward, and any other value raises none.
         */
        var loopByte = 0

        fun tick() {
            displayFrame = position
            // The low four bits report end-of-clip events for the current tick only.
            flags = flags and 0xf.inv()
            if (speed == 0f) return
            val proposal = RecoveredRaidersMath.fused(speed, 1f, position)
            // For example, with duration 30, a proposal of 30 sets 0x1 when loopByte is 0 and 0x4
            // when it is 1.
            if (speed > 0f && proposal >= duration) {
                flags = flags or when (loopByte) {
                    1, 2 -> 4
                    0 -> 1
                    else -> 0
                }
            }
            if (speed < 0f && proposal <= 0f) {
                flags = flags or when (loopByte) {
                    1, 2 -> 8
                    0 -> 1
                    else -> 0
                }
            }
            // Speed also comes from the step result, so animationStep decides whether playback
            // continues after an end.
            val stepped = RecoveredRaidersMath.animationStep(position, speed, 1f, duration, loopByte)
            position = stepped.frame
            speed = stepped.speed
        }
    }

    /**
     * robotLoops is read at each duration's index, so it needs at least as many entries as
     * robotDurations.
     */
    val robot = RecoveredHoppingData.robotDurations.mapIndexed { index, duration ->
        Clock(duration, RecoveredHoppingData.robotLoops[index])
    }
    val squid = RecoveredHoppingData.squidDurations.mapIndexed { index, duration ->
        Clock(duration, RecoveredHoppingData.squidLoops[index])
    }
    /**
     * Each index appears at most once, because command removes it before appending it.
     */
    val robotOrder = mutableListOf<Int>()
    val squidOrder = mutableListOf<Int>()
    private val sounds = mutableListOf<String>()

    var robotMode = 0
        private set
    /**
     * Tick counters: gold age drives mode 2 toward mode 3, and gold delay drives mode 3 back to
     * mode 0.
     */
    var robotGoldAge = 0
        private set
    var robotGoldDelay = 0
        private set
    /**
     * Set on entering mode 3 and cleared only by beginRobotFrame, so it marks the step in which
     * gold ended.
     */
    var robotGoldEnded = false
        private set

    var squidMode = 0
        private set
    var squidGoldAge = 0
        private set
    var squidGoldDelay = 0
        private set

    fun drainSounds(): List<String> {
        val queued = sounds.toList()
        sounds.clear()
        return queued
    }

    /**
     * Parks every clip and fills both order lists. Robot clips 0, 6 and 8 rest at their end and
     * the rest at frame 0. Squid clip 0 rests at its end and squid clip 5 at frame 1.
     */
    init {
        stopRobot(0, true)
        stopRobot(1)
        stopRobot(3)
        stopRobot(2)
        for (index in listOf(9, 0, 1, 3, 2, 7, 6, 5, 4, 8)) stopRobot(index, index in listOf(0, 6, 8))
        resetSquid()
        for (index in listOf(6, 0, 1, 2, 4, 3)) stopSquid(index, index == 0)
        frameSquid(5, 1f)
    }

    fun beginRobotFrame() { robotGoldEnded = false }

    /**
     * loopByte changes only when speed is nonzero, so stopping a clip keeps its previous loop
     * setting.
     */
    private fun command(clocks: List<Clock>, order: MutableList<Int>, index: Int, frame: Float, speed: Float) {
        clocks[index].frame = frame
        clocks[index].speed = speed
        clocks[index].flags = 0x800
        order.remove(index)
        order.add(index)
        if (speed != 0f) clocks[index].loopByte = if (clocks[index].loops) 1 else 0
    }

    private fun stopRobot(index: Int, atEnd: Boolean = false) = command(robot, robotOrder, index, if (atEnd) robot[index].duration.toFloat() else 0f, 0f)
    /**
     * A negative speed starts at the clip's end so it plays backward toward 0.
     */
    private fun playRobot(index: Int, speed: Float = 1f) = command(robot, robotOrder, index, if (speed < 0f) robot[index].duration.toFloat() else 0f, speed)
    private fun stopSquid(index: Int, atEnd: Boolean = false) = command(squid, squidOrder, index, if (atEnd) squid[index].duration.toFloat() else 0f, 0f)
    private fun frameSquid(index: Int, frame: Float) = command(squid, squidOrder, index, frame, 0f)
    /**
     * Squid clip 5 shows frame 1 while vy is zero or negative and frame 0 otherwise.
     */
    private fun resetSquid(vy: Float = 0f) {
        for (index in listOf(0, 1, 2, 4, 6, 3)) stopSquid(index, index == 0)
        frameSquid(5, if (vy <= 0f) 1f else 0f)
    }

    /**
     * Every call first parks clips 0 to 3. Mode 1 plays clip 0 and queues a sound, mode 2 restarts
     * the gold age, and mode 3 starts the 90-tick delay.
     */
    fun robotState(mode: Int) {
        robotMode = mode
        stopRobot(0, true)
        stopRobot(1)
        stopRobot(3)
        stopRobot(2)
        when (mode) {
            1 -> {
                stopRobot(7)
                stopRobot(4)
                stopRobot(6)
                playRobot(0)
                sounds.add("anim_L_Robot_00-Damage_play")
            }
            2 -> {
                robotGoldAge = 0
                command(robot, robotOrder, 2, 1f, 0f)
            }
            3 -> {
                robotGoldDelay = 0
                robotGoldEnded = true
            }
        }
    }

    fun squidState(mode: Int, vy: Float, freshGold: Boolean = false) {
        squidMode = mode
        resetSquid(vy)
        when (mode) {
            1 -> {
                command(squid, squidOrder, 0, 0f, 1f)
                sounds.add("anim_L_Ika_00-Damage_play")
            }
            2 -> {
                command(squid, squidOrder, 2, 0f, 1f)
                sounds.add("anim_L_Ika_00-FallRecovery_play")
            }
            3 -> {
                // Without freshGold the age keeps counting, so re-entering mode 3 does not extend
                // the gold time.
                if (freshGold) squidGoldAge = 0
                frameSquid(3, 1f)
                command(squid, squidOrder, 6, 0f, 1f)
            }
            4 -> squidGoldDelay = 0
        }
    }

    fun jump() {
        stopRobot(7)
        stopRobot(6)
        stopRobot(5)
        playRobot(4)
        // While clip 0 plays, the jump clip is stopped again, and clip 9 is recommanded at its own
        // frame, which only moves it to the end of the order and clears its flags.
        if (robot[0].speed != 0f) {
            stopRobot(4)
            command(robot, robotOrder, 9, robot[9].frame, 0f)
        }
    }

    fun beforeRobotIntegration(s: RecoveredHoppingRobot.State): RecoveredHoppingRobot.State {
        // A gold body is tested at scale 1.4 instead of 1.
        val grounded = RecoveredHoppingBounds.grounded(RecoveredHoppingBounds.Body(s.x, s.y, s.vx, s.vy, if (s.gold) 1.4f else 1f))
        if (robot[0].speed == 0f && !grounded) {
            if (robot[5].frame == 0f && s.vy < 0f) playRobot(5)
        } else if (robot[0].speed == 0f && robot[4].speed == 0f) {
            if (robot[6].frame == 0f) playRobot(6)
            if (robot[6].speed == 0f) {
                if (s.vx != 0f) {
                    val maxima = if (s.gold) 15f else 11.5f
                    // With vx 5.75 and no gold, 5.75 / 11.5 = 0.5, giving speed -0.5. With vx 2,
                    // 0.17 is raised to the 0.5 floor. With vx -23, the speed is 2.
                    val speed = max(0.5f, abs(s.vx) / maxima).let { if (s.vx < 0f) it else -it }
                    // A clip that is already running keeps its frame and changes only its speed.
                    if (robot[7].speed == 0f) playRobot(7, speed) else command(robot, robotOrder, 7, robot[7].frame, speed)
                } else if (robot[8].speed == 0f) {
                    stopRobot(7)
                    stopRobot(4)
                }
            }
        }
        // When clip 0 ends, clip 1 follows, and the end of clip 1 returns the robot to mode 0.
        if (robot[0].flags and 0x1 != 0) {
            stopRobot(9)
            playRobot(1)
        }
        if (robot[1].flags and 0x1 != 0) robotState(0)
        // Clip 3 starts after 420 gold ticks, and mode 3 follows after 600.
        if (robotMode == 2) {
            robotGoldAge++
            if (robot[3].speed == 0f && robotGoldAge > 420) playRobot(3)
            if (robotGoldAge > 600) robotState(3)
        }
        if (robotMode == 3) {
            robotGoldDelay++
            if (robotGoldDelay > 90) robotState(0)
        }
        return s.copy(gold = robotMode == 2)
    }

    /**
     * In squid gold mode, while clip 4 plays, clip 6 runs during the first half of clip 4 and
     * pauses in the second half. For example, with duration 20 it runs up to frame 10.
     */
    fun beforeSquidMove(s: RecoveredHoppingSquid.State): RecoveredHoppingSquid.State {
        if (squidMode == 3) {
            squidGoldAge++
            if (squid[4].speed != 0f) {
                if (squid[4].frame <= squid[4].duration / 2f) {
                    if (squid[6].speed == 0f) command(squid, squidOrder, 6, squid[6].frame, 1f)
                } else if (squid[6].speed != 0f) command(squid, squidOrder, 6, squid[6].frame, 0f)
            }
            if (squid[4].speed == 0f && squidGoldAge > 420) command(squid, squidOrder, 4, 0f, 1f)
            if (squidGoldAge > 600) {
                // The age is cleared before switching so that a later gold mode starts from zero.
                squidGoldAge = 0
                squidState(4, s.vy)
            }
        }
        if (squidMode == 4) {
            squidGoldDelay++
            if (squidGoldDelay > 90) squidState(0, s.vy)
        }
        return s.copy(gold = squidMode == 3)
    }

    fun beforeSquidGravity(s: RecoveredHoppingSquid.State) {
        // Clip 0 ending starts clip 1, and clip 1 ending returns the squid to mode 0.
        if (squid[0].flags and 0x1 != 0) command(squid, squidOrder, 1, 0f, 1f)
        if (squid[1].flags and 0x1 != 0) squidState(0, s.vy)
        if (squid[0].speed == 0f) frameSquid(5, if (s.vy <= 0f) 1f else 0f)
    }

    fun rebound(bot: RecoveredHoppingRobot.State) {
        val grounded = RecoveredHoppingBounds.grounded(RecoveredHoppingBounds.Body(bot.x, bot.y, bot.vx, bot.vy, if (bot.gold) 1.4f else 1f))
        // Clip 8 plays only on the ground and only while clips 4, 6 and 0 are all stopped.
        if (grounded && robot[4].speed == 0f && robot[6].speed == 0f && robot[0].speed == 0f) playRobot(8)
    }

    fun fall() {
        squidGoldAge = 0
        squidState(2, 0f)
    }

    fun recovered(vy: Float) = squidState(0, vy)
    fun damageFacing(frame: Float) = command(robot, robotOrder, 9, frame, 0f)

    /**
     * Robot clocks advance before squid clocks, and each clock steps independently.
     */
    fun tick() {
        (robot + squid).forEach(Clock::tick)
    }

    /**
     * Reports the live frame, not displayFrame, in order-list order.
     */
    fun robotClips(): Array<RaidersActor.Clip> =
        robotOrder.map { RaidersActor.Clip(RecoveredHoppingData.robotClipNames[it], robot[it].frame) }.toTypedArray()

    fun squidClips(): Array<RaidersActor.Clip> =
        squidOrder.map { RaidersActor.Clip(RecoveredHoppingData.squidClipNames[it], squid[it].frame) }.toTypedArray()
}
