/*
 * Runs five pooled hearts that rise one unit per tick from y -295, plus a lifeNum clock and five
 * HUD clocks. setLives and spawn drive these clocks through command. tickActors moves the hearts
 * and retires each one whose clock reports flag bit 1.
 */
package com.dalmefen.retrogames

internal class RecoveredJugglingHearts {
    class Heart {
        var x = 0f
        var y = 0f
        var oldX = 0f
        var oldY = 0f
        var mode = 0
        var paneX = 0f
        var paneY = 0f
        var paneFlags = 0
        var retro = true
        val clock = RecoveredHoppingAnimation.Clock(60, false)

        /**
         * Recomputes the pane from a 40 by 40 box, snapped when retro is set, and marks it with
         * bit 0x10.
         */
        fun refresh() {
            val p = RecoveredRaidersDisplay.position(x, y, 40f, 40f, snap = retro)
            paneX = p.first
            paneY = p.second
            paneFlags = paneFlags or 0x10
        }
    }

    val pool = List(5) { Heart() }
    val lifeNum = RecoveredHoppingAnimation.Clock(5, false)
    val hud = List(5) { RecoveredHoppingAnimation.Clock(60, false) }
    var lives = 5
        private set

    /**
     * This runs correctly only because pool, lifeNum, hud and lives are declared above it and so
     * are already initialised.
     */
    init { setLives(5) }

    val clocks get() = listOf(lifeNum) + hud + pool.map { it.clock }

    private fun command(clock: RecoveredHoppingAnimation.Clock, frame: Float, speed: Float = 0f) {
        clock.frame = frame
        clock.speed = speed
        // Replaces every flag bit, which also clears the bit 1 that tickActors checks.
        clock.flags = 0x800
    }

    fun setLives(value: Int) {
        lives = value.coerceIn(0, 5)
        // At zero lives only lifeNum and hud[0] change, and the other HUD clocks keep their state.
        if (lives == 0) {
            command(lifeNum, 1f)
            command(hud[0], 60f)
            return
        }
        if (lives >= 5) command(lifeNum, 5f)
        // Example: going from 5 to 3 lives holds hud[0..2] at frame 0. It starts hud[3] and hud[4]
        // at frame 15 with speed 0.75, but only if they were still idle at frame 0.
        hud.forEachIndexed { index, clock ->
            if (index < lives) command(clock, 0f)
            else if (clock.speed == 0f && clock.frame == 0f) command(clock, 15f, 0.75f)
        }
    }

    val hudFrames: List<Float> get() =
        hud.take(lifeNum.frame.toInt().coerceIn(0, 5)).map { it.frame }

    fun spawn(x: Float, retro: Boolean = true) {
        val heart = pool.firstOrNull { it.mode == 0 } ?: return
        heart.retro = retro
        heart.x = x.coerceIn(-600f, 600f)
        heart.y = -295f
        heart.mode = 2
        heart.paneFlags = heart.paneFlags or 1
        heart.refresh()
        // With no lives left, the heart's clock is parked at frame 60 with speed 0.
        command(heart.clock, if (lives > 0) 0f else 60f, if (lives > 0) 1f else 0f)
    }

    fun tickActors() {
        pool.forEach { heart ->
            if (heart.mode in 1..3) {
                heart.oldX = heart.x
                heart.oldY = heart.y
                heart.x += 0f
                heart.y += 1f
                heart.refresh()
                if (heart.clock.flags and 1 != 0) {
                    heart.paneFlags = heart.paneFlags and 1.inv()
                    heart.mode = 0
                    heart.x = 0f
                    heart.y = 0f
                    heart.refresh()
                }
            }
        }
        // A HUD clock that reports bit 1 sets lifeNum's frame to that clock's index.
        hud.forEachIndexed { index, clock -> if (clock.flags and 1 != 0) command(lifeNum, index.toFloat()) }
    }

    fun tickClocks() = clocks.forEach(RecoveredHoppingAnimation.Clock::tick)

    fun render(p: Painter, width: Float, height: Float) {
        // Only active hearts with bit 1 set are drawn, each using its clock frame as the "In" clip
        // frame.
        pool.filter { it.mode in 1..3 && it.paneFlags and 1 != 0 }.forEach { heart ->
            RaidersActor.bank("Twin_Heart").render(
                p, width, height, heart.paneX, heart.paneY, RaidersActor.Clip("In", heart.clock.frame)
            )
        }
    }
}
