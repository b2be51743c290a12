/*
 * Plays the four Raiders games, each built through createGame, from the countdown to their end.
 * play steps a game at 60 Hz and renders every 20th frame into a Recorder, which collects the
 * names of the images drawn. The tests steer by changing a shared Input between frames, or call
 * press directly, and check the final phase, the score and which actor textures were drawn. Those
 * texture names are the looks declared in RecoveredRaidersActors.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sign
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The four Raiders games, built through createGame and played from the countdown to their result. */
class RaidersGamesTest {
    /** Records the images drawn, so the actor banks' textures can be checked. */
    private class Recorder : Painter {
        /**
         * JUnit 5 creates a new test instance for each test method by default, so each test starts
         * with an empty set.
         */
        val images = mutableSetOf<String>()
        override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) {}
        override fun circle(x: Float, y: Float, r: Float, color: Int) {}
        override fun line(x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float) {}
        override fun text(text: String, x: Float, y: Float, size: Float, color: Int, centered: Boolean) {}
        override fun image(name: String, x: Float, y: Float, w: Float, h: Float) { images += name }
        override fun push(x: Float, y: Float, scale: Float) {}
        override fun pop() {}
    }

    private val settings = Settings(MemoryStorage())
    private val painter = Recorder()

    /** Steps the game at 60 Hz, drawing every 20th frame, until done() or the frame budget runs out. */
    private fun play(game: Game, input: Input = Input(), frames: Int = 30_000, done: () -> Boolean) {
        repeat(frames) {
            // done is checked before each update, so a condition that already holds causes no
            // stepping at all.
            if (done()) return
            game.update(1f / 60f, input)
            // Renders on frames 0, 20, 40 and so on, which is enough to record every texture
            // without drawing every frame.
            if (it % 20 == 0) game.renderGameplay(painter, 1280f, 960f)
        }
    }

    @Test
    fun miningDrillsUntilTimeUp() {
        val game = createGame(GameId.MINING, settings, 7) as MiningGame
        play(game, Input().apply { held += Action.A }) { game.phase == MiningGame.Phase.RESULT }
        assertEquals(MiningGame.Phase.RESULT, game.phase)
        assertTrue(game.over && game.score > 0)
        // mining-robot is the first look of the Mining_Robot bank.
        assertTrue("mining-robot" in painter.images)
    }

    @Test
    fun hoppingRunsUntilTimeUp() {
        val game = createGame(GameId.HOPPING, settings, 7) as HoppingGame
        play(game) { game.phase == HoppingGame.Phase.RESULT }
        assertEquals(HoppingGame.Phase.RESULT, game.phase)
        assertTrue(game.over && game.score > 0)
        assertTrue(painter.images.containsAll(listOf("trampoline-robot", "trampoline-ika")))
    }

    @Test
    fun hoppingPutsADroppedSquidBackAndClearsTheRecoveryOnItsNextBounce() {
        val game = createGame(GameId.HOPPING, settings, 3) as HoppingGame
        var before = 0
        // The robot runs to the left wall, away from the falling squid.
        val input = Input().apply { held += Action.LEFT }
        // While the squid is not recovering, the condition records the timer, so before holds the
        // last reading taken before recovery began.
        play(game, input) { game.nativeWorld.squid.recovering.also { if (!it) before = game.nativeTimer.frames } }
        input.held.clear()
        val world = game.nativeWorld
        assertTrue(world.squid.recovering)
        // The one update between that reading and recovery takes 601 frames off the timer.
        assertEquals(before - 601, game.nativeTimer.frames)
        assertEquals(400f, world.squid.y)
        // Recovery must clear within 600 frames while the phase stays PLAY.
        play(game, frames = 600) { !game.nativeWorld.squid.recovering }
        assertFalse(world.squid.recovering)
        assertEquals(HoppingGame.Phase.PLAY, game.phase)
    }

    @Test
    fun jugglingCatchesThenLosesEveryLife() {
        val game = createGame(GameId.JUGGLING, settings, 7) as JugglingGame
        val input = Input()
        // Each paddle follows the lowest fish on its side until the first points are won.
        play(game, input, 6000) {
            val fish = game.balls.filter { !it.gem && it.mode != 0 }
            fun follow(paddle: Float, side: List<JugglingGame.Ball>) =
                side.minByOrNull { it.sourceY }?.let { (it.x - paddle).let { d -> if (abs(d) < 4f) 0f else sign(d) } } ?: 0f
            input.stickX = follow(game.leftPaddleX, fish.filter { it.x < 180f })
            input.rightX = follow(game.rightPaddleX, fish.filter { it.x >= 180f })
            game.score > 0
        }
        assertTrue(game.score > 0)
        // With both sticks centred, the fish fall and the lives run out.
        input.stickX = 0f; input.rightX = 0f
        play(game) { game.phase == JugglingGame.Phase.RESULT }
        assertEquals(JugglingGame.Phase.RESULT, game.phase)
        assertEquals(0, game.lives)
        assertTrue(game.over)
        assertTrue(painter.images.containsAll(listOf("twin-robot", "twin-ika", "twin-heart", "twin-jelly")))
    }

    @Test
    fun landingFliesAndLandsAllTenStages() {
        val game = createGame(GameId.LANDING, settings, 7) as LandingGame
        val input = Input()
        var frame = 0
        // A simple autopilot: climb to 170, cruise to the goal pad at x 560, sink onto it, and
        // continue past each score card.
        play(game, input) {
            frame++
            input.held.clear()
            val b = game.nativeBody
            if (game.phase == LandingGame.Phase.FLIGHT) {
                // Far means more than 60 units from the pad; the target height is then 170, else
                // 30, and climb is the wanted vertical speed. At y 100 while far, (170 − 100) ·
                // 0.02 gives 1.4, inside the clamp.
                val far = abs(560f - b.x) > 60f
                val climb = (((if (far) 170f else 30f) - b.y) * .02f).coerceIn(if (far) -1.5f else -.6f, 1.5f)
                // The wanted vx toward the pad is 0.012 per unit of distance, capped at ±2.5; at x
                // 360 that is 2.4, and with vx 0 the tilt is −0.96, clamped to −0.5.
                val tilt = ((b.vx - ((560f - b.x) * .012f).coerceIn(-2.5f, 2.5f)) * .4f).coerceIn(-.5f, .5f)
                val turn = (tilt - b.angle) * .05f - b.omega * .6f
                // Only one action is held per frame: turning takes priority, and A is held only
                // when the turn is within ±0.0015 and vy is below climb.
                if (turn > .0015f) input.held += Action.L else if (turn < -.0015f) input.held += Action.R
                else if (b.vy < climb) input.held += Action.A
            }
            val card = game.phase == LandingGame.Phase.RESULT || game.phase == LandingGame.Phase.STAGE_CARD
            // While a result or stage card is showing, A is pressed every 60 frames to move on.
            if (card && frame % 60 == 0) game.press(Action.A)
            game.phase == LandingGame.Phase.FINAL_RESULT
        }
        assertEquals(LandingGame.Phase.FINAL_RESULT, game.phase)
        assertEquals(10, game.stage)
        assertTrue(game.over && game.score > 0)
        assertTrue(painter.images.containsAll(listOf("landing-jump-ika", "landing-land-ika")))
    }
}
