/*
 * Steps one Flappy round a tick at a time. Each tick scrolls the ground and pipes, recycles the
 * lead pipe, scores, animates the wings, applies gravity or the idle bob, then checks for
 * collisions. flap is the only input, and it switches the bird from bobbing to falling. A crash
 * sets scroll to 0, which freezes the pipes, ground and scoring while the bird keeps falling. Pipe
 * heights come from the seeded generator.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sin

/** Fixed-step rule model for the original Flappy game. */
class OriginalFlappySimulation(seed: Int, private val random: SourceRandom = SourceRandom(seed)) {
    /**
     * Two 16-bit multiply-with-carry streams are combined into one value; the seed is reduced
     * modulo 32000 and 65535 to start them.
     */
    class SourceRandom(seed: Int) {
        private var y = seed % 32000
        private var z = seed % 65535

        fun next(): Int {
            z = 36969 * (z and 65535) + (z shr 16)
            y = 18000 * (y and 65535) + (y shr 16)
            return abs((z shl 16) + y)
        }

        fun between(min: Int, max: Int) = next() % (max - min) + min
    }

    data class Pipe(var x: Int, var bottom: Int)

    /**
     * Slots are ordered left to right, 157 apart. Slot 0 is the lead pipe, and only slots 0 and 1
     * are checked for collisions.
     */
    val pipes = mutableListOf(Pipe(79, 274), Pipe(236, 274), Pipe(393, 274))
    var birdY = 246
        private set
    var velocity = 0f
        private set
    private var gravity = 1f
    var angle = 0f
        private set
    private var angularVelocity = 0f
    var idle = true
        private set
    var idleOffset = 0f
        private set
    private var idleAngle = 0
    var groundX = 0
        private set
    var warmup = 1
        private set
    var scroll = 2
        private set
    var score = 0
        private set
    var crashed = false
        private set
    var pipeCrash = false
        private set
    var ticksAfterCrash = 0
        private set

    private val frames = intArrayOf(0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1)
    var animationFrame = 0
        private set
    var animationDone = false
        private set
    private var animationTick = 0
    private var animationIndex = 0
    private var animationAuto = true

    fun restartRound() {
        birdY = 246
        velocity = 0f
        gravity = 1f
        angle = 0f
        idle = true
        idleAngle = 0
        groundX = 0
        warmup = 1
        scroll = 2
        score = 0
        crashed = false
        pipeCrash = false
        ticksAfterCrash = 0
        animationTick = 0
        animationIndex = 0
        animationFrame = 0
        animationDone = false
        animationAuto = true
    }

    internal fun titlePose() { birdY = 218 }

    /**
     * A flap is refused once crashed. Above the screen top it still ends idle but gives no lift.
     * Otherwise it sets upward speed 5 and gravity 0.3, adds a nose-up spin, and restarts the
     * wings in one-shot mode.
     */
    fun flap(): Boolean {
        if (crashed) return false
        idle = false
        if (birdY < 0) return false
        animationTick = 0
        animationIndex = 0
        animationFrame = 0
        animationDone = false
        animationAuto = false
        velocity = -5f
        gravity = .3f
        angularVelocity = -10f
        return true
    }

    fun tick() {
        val crashedAtTickStart = crashed
        groundX -= scroll
        if (groundX <= -24) groundX = 0

        if (!idle) {
            pipes.forEach { it.x -= scroll }
            // At 2 pixels per tick the lead pipe lands on exactly one of 80 or 79 whatever its
            // parity, so each pipe scores once. The scroll check stops a crashed round from
            // scoring again while a pipe sits at 80.
            if (scroll > 0 && warmup <= 0 && (pipes[0].x == 80 || pipes[0].x == 79)) {
                score++
            }
            if (pipes[0].x < -52) {
                pipes[0].x = pipes[1].x
                pipes[0].bottom = pipes[1].bottom
                pipes[1].x = pipes[2].x
                pipes[1].bottom = pipes[2].bottom
                pipes[2].x = pipes[1].x + 157
                pipes[2].bottom = random.between(180, 360)
                // The three fixed starting pipes never score or collide. On the first recycle,
                // slots 0 and 1 are parked at -52, so the next two ticks recycle them away and
                // only random-height pipes remain.
                if (warmup > 0) {
                    warmup--
                    if (warmup == 0) {
                        pipes[1].x = -52
                        pipes[0].x = -52
                    }
                }
            }
        }

        if (!animationDone) {
            animationTick += 15
            // In idle mode a frame advances every 7 ticks (7×15 = 105 ≥ 100) and the cycle loops.
            // After a flap a frame advances every 3 ticks, and the cycle stops after one pass of
            // 12 entries.
            if (animationTick >= if (animationAuto) 100 else 33) {
                animationTick = 0
                animationIndex++
                if (animationIndex >= frames.size) {
                    if (!animationAuto) animationDone = true
                    animationIndex = 0
                }
                animationFrame = frames[animationIndex]
            }
        }

        if (idle) {
            idleAngle += 8
            if (idleAngle == 360) idleAngle = 0
            idleOffset = sin(idleAngle * 3.1415925f / 180f) * 4f
        } else {
            idleOffset = 0f
            velocity = (velocity + gravity).coerceAtMost(8f)
            birdY = (birdY + velocity).toInt()
            if (birdY > 380) {
                birdY = 380
                gravity = 0f
                velocity = 0f
            }
            angle = (angle + angularVelocity).coerceIn(-20f, 90f)
            angularVelocity += .4f
        }

        if (birdY >= 380 && scroll > 0) crash(false)
        if (!crashed && warmup <= 0 && scroll > 0) {
            val collides = pipes.take(2).any {
                // The top pipe spans from bottom-416 to bottom-96, which leaves a 96-pixel gap
                // above bottom. Edges are inclusive, so touching counts as a hit.
                intersects(80, birdY, 20, 20, it.x, it.bottom - 416, 52, 320) ||
                    intersects(80, birdY, 20, 20, it.x, it.bottom, 52, 320)
            }
            if (collides) crash(true)
        }
        // This uses the flag taken at tick start, so the crash tick leaves the count at 0 and the
        // next tick makes it 1.
        if (crashedAtTickStart) ticksAfterCrash++
    }

    private fun crash(pipe: Boolean) {
        crashed = true
        pipeCrash = pipe
        scroll = 0
        ticksAfterCrash = 0
    }

    companion object {
        fun intersects(x: Int, y: Int, w: Int, h: Int, px: Int, py: Int, pw: Int, ph: Int) =
            x + w >= px && x <= px + pw && y + h >= py && y <= py + ph
    }
}
