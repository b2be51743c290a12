/*
 * Holds an actor's motion and ten animation clocks, and turns per-frame input and contacts into
 * clock changes and timers. advance runs motion through RecoveredMiningMotion.update, counts the
 * gold and invulnerability timers, and reacts to end flags raised by the clocks' last tick, so
 * flags set by tickClocks are read by the next advance. Every clock change goes through stop,
 * play, speed or frame, which clear that clock's flags and move it to the end of activeOrder.
 */
package com.dalmefen.retrogames

class RecoveredMiningActor {
    class Clock(val duration: Int, val loops: Boolean) {
        private var position = 0f
        var frame: Float
            get() = position
            set(value) {
                position = value
                displayFrame = value
            }
        var displayFrame = 0f
            private set
        var speed = 0f
        var flags = 0

        /**
         * Flags last one tick: they are cleared first, then set to 1 (non-looping) or 4 (looping)
         * when a moving clock's fused(before, 1f, frame) reaches duration.
         */
        fun tick() {
            displayFrame = position
            flags = 0
            if (speed == 0f) return
            val before = speed
            val step = RecoveredRaidersMath.animationStep(
                frame,
                speed,
                1f,
                duration,
                if (loops) 1 else 0
            )
            if (before > 0f && RecoveredRaidersMath.fused(before, 1f, frame) >= duration) {
                flags = if (loops) 4 else 1
            }
            // Only the playback position advances here; the displayed frame catches up on the next tick.
            position = step.frame
            speed = step.speed
        }
    }

    val clocks = listOf(
        Clock(30, false),
        Clock(120, false),
        Clock(1, false),
        Clock(15, true),
        Clock(15, true),
        Clock(19, true),
        Clock(15, true),
        Clock(2, false),
        Clock(15, false),
        Clock(1, false)
    )
    val activeOrder = mutableListOf<Int>()
    var motion = RecoveredMiningMotion.State()
        private set
    var invulnerabilityDelay = -1
        private set
    var goldAge = -1
        private set
    var goldDelay = -1
        private set
    var gold = false
        private set
    var goldEnded = false
        private set

    /**
     * init parks clocks 0 and 1 at their end frame with zero speed, so this starts true.
     */
    val canTakeDamage get() = clocks[0].speed == 0f && clocks[1].speed == 0f && invulnerabilityDelay < 0 && goldDelay < 0

    private fun activate(index: Int) {
        activeOrder.remove(index)
        activeOrder.add(index)
    }

    private fun stop(index: Int, end: Boolean = false) {
        val clock = clocks[index]
        clock.frame = if (end) clock.duration.toFloat() else 0f
        clock.speed = 0f
        clock.flags = 0
        activate(index)
    }

    private fun play(index: Int, speed: Float = 1f) {
        val clock = clocks[index]
        clock.frame = 0f
        clock.speed = speed
        clock.flags = 0
        activate(index)
    }

    private fun speed(index: Int, value: Float) {
        clocks[index].speed = value
        clocks[index].flags = 0
        activate(index)
    }

    private fun frame(index: Int, value: Float) {
        clocks[index].frame = value
        clocks[index].speed = 0f
        clocks[index].flags = 0
        activate(index)
    }

    init {
        // Clock 9 is left untouched; 8, 0 and 1 are parked at their last frame and the rest at
        // frame 0.
        listOf(8, 2, 0, 1, 5, 3, 4, 6, 7).forEach { stop(it, it in listOf(8, 0, 1)) }
    }

    fun advance(axis: Float, heldMask: Int) {
        // The update sees gold and damageAnimation as they were before this advance changes any clocks.
        motion = RecoveredMiningMotion.update(
            motion.copy(gold = gold, damageAnimation = clocks[0].speed != 0f),
            axis,
            heldMask
        )
        goldEnded = false
        // After 360 advances, clock 8 starts if it is idle and, while gold lasts, restarts each
        // time it ends; past 480, its next end flag ends gold and plays clock 3 or 4.
        if (goldAge >= 0) {
            goldAge++
            if (goldAge > 480 && (clocks[8].flags and 1) != 0) {
                gold = false
                goldEnded = true
                goldAge = -1
                goldDelay = 0
                stop(2)
                stop(8, true)
                stop(5)
                play(if (motion.boosting) 3 else 4)
            } else {
                if (goldAge > 360 && clocks[8].speed == 0f) play(8)
                if (gold && (clocks[8].flags and 1) != 0) play(8)
            }
        }
        // The 0 written when gold ends is raised to 1 and reset to -1 in this same call.
        if (goldDelay >= 0) {
            goldDelay++
            if (goldDelay > 0) goldDelay = -1
        }
        // Set to 0 when clock 1 ends, it reads 1 to 20 over the next twenty advances and returns
        // to -1 on the twenty-first.
        if (invulnerabilityDelay >= 0) {
            invulnerabilityDelay++
            if (invulnerabilityDelay > 20) invulnerabilityDelay = -1
        }
        if ((clocks[0].flags and 1) != 0) play(1)
        if ((clocks[1].flags and 1) != 0) invulnerabilityDelay = 0
        // A vy of 6.75 gives 6.75 / 13.5 * 1.8 = 0.9; negative vy gives 0.
        if (clocks[5].speed == 0f) {
            val ratio = motion.vy / 13.5f
            val drill = (if (0f <= ratio) ratio else 0f) * 1.8f
            speed(if (motion.boosting) 3 else 4, drill)
            speed(6, drill)
        }
        // frame() also zeros speed, so clock 7 is held at frame 0, 2 or 1.
        frame(
            7,
            when {
                clocks[0].speed != 0f -> 0f
                motion.boosting -> 2f
                else -> 1f
            }
        )
        // Re-sync so motion reflects any clock 0 change made in this call.
        motion = motion.copy(gold = gold, damageAnimation = clocks[0].speed != 0f)
    }

    fun contact(kind: Int, obstacleX: Float, successful: Boolean) {
        if (successful) {
            if (kind == 2) {
                gold = true
                goldEnded = false
                goldAge = 0
                invulnerabilityDelay = -1
                if (clocks[5].speed == 0f) {
                    stop(0, true)
                    stop(1, true)
                    stop(8, true)
                    stop(2, true)
                    stop(3)
                    stop(4)
                    play(5)
                    play(6, 19f / 15f)
                }
            }
        } else {
            // Clock 9 gets 1 when the actor is left of the obstacle, and 0 otherwise, including at
            // equal x.
            play(0)
            motion = motion.copy(vx = 0f, vy = 1f, heldFrames = 0)
            frame(9, if (motion.x < obstacleX) 1f else 0f)
        }
        motion = motion.copy(gold = gold, damageAnimation = clocks[0].speed != 0f)
    }

    fun translate(x: Float, y: Float) {
        motion = motion.copy(x = motion.x + x, y = motion.y + y)
    }

    /**
     * Ticks every clock in list order, whether or not it is in activeOrder.
     */
    fun tickClocks() = clocks.forEach(Clock::tick)

    fun wallContact(wallX: Float) {
        play(0)
        motion = RecoveredMiningMotion.reboundFromWall(motion)
        frame(9, if (wallX <= motion.x) 0f else 1f)
    }

    fun constrain(depth: Float) {
        motion = RecoveredMiningRoute.constrain(motion, depth)
    }

    fun positionVertically() {
        motion = RecoveredMiningMotion.positionVertically(motion, clocks[0].speed != 0f)
    }
}
