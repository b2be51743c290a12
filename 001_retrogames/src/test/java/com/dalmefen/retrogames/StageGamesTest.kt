/*
 * Drives the racer and ball games through fixed 1/60 s steps and checks how a stage ends. A racer
 * holding A reaches CLEAR with time left and then moves to stage 2, while an idle racer reaches
 * MISS with "Time up". A ball put on every scoring target advances the stage. The run helper stops
 * stepping once its condition holds, so the phase asserted afterwards is the first one that met
 * it. A last check tries the finish section's contains on one inside point and one outside point.
 */
package com.dalmefen.retrogames

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** squidRacer and squidball, built through createGame as the shell builds them. */
class StageGamesTest {
    private fun racer() = createGame(GameId.RACER, Settings(MemoryStorage()), 0) as RacerGame

    /**
     * The condition is checked before every step, and once it is true the remaining ticks pass
     * without updates, so the game stays frozen in that state instead of running on.
     */
    private fun run(game: Game, input: Input, ticks: Int, until: () -> Boolean) {
        repeat(ticks) { if (!until()) game.update(1f / 60f, input) }
    }

    @Test
    fun racerDrivenToTheFinishClearsAndOneLeftStandingRunsOutOfTime() {
        val driven = racer()
        val seconds = OriginalStages.races[0].seconds
        // The tick budget is the stage's time limit at 60 steps per second plus 120 spare steps.
        run(driven, Input().apply { held += Action.A }, 120 + seconds * 60) { driven.phase == RacerGame.Phase.CLEAR }
        assertEquals(RacerGame.Phase.CLEAR, driven.phase)
        assertTrue(driven.remaining > 0f)
        run(driven, Input(), 200) { driven.stage == 2 }
        assertEquals(2, driven.stage)
        assertTrue(driven.score > 0)

        val standing = racer()
        run(standing, Input(), 200 + seconds * 60) { standing.phase == RacerGame.Phase.MISS }
        assertEquals(RacerGame.Phase.MISS, standing.phase)
        assertEquals("Time up", standing.status)
    }

    @Test
    fun ballStageWhoseTargetsAreAllHitAdvances() {
        val game = createGame(GameId.BALL, Settings(MemoryStorage()), 0) as BallGame
        val input = Input()
        run(game, input, 70) { game.ball.state == 2 }
        // The served ball, as if attacked, is put on each scoring target in turn, then sent out of court.
        game.ball.attacked = true
        game.targets.filter { it.kind <= 1 }.forEach { target ->
            game.ball.x = target.x
            game.ball.y = target.y
            game.update(1f / 60f, input)
            assertTrue(target.dying)
        }
        game.ball.x = 700f
        run(game, input, 300) { game.stage == 2 }
        assertEquals(2, game.stage)
        assertTrue(game.score > 0)
    }

    @Test
    fun racerFinishHoldsOnlyPointsInsideItsSection() {
        val finish = OriginalRacerGeometry.finish(1)
        assertTrue(finish.contains((finish.leftStart + finish.rightEnd) * .5f))
        // On the left wall's line, one wall length past its end.
        assertFalse(finish.contains(finish.leftEnd + (finish.leftEnd - finish.leftStart)))
    }
}
