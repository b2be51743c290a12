/*
 * Builds three games through createGame with Settings over an empty MemoryStorage and plays them
 * either through update at 60 Hz with an Input that stays empty or through single presses. run
 * checks its condition before each tick and skips update once the condition holds, so ticks is
 * only an upper bound on the updates made.
 */
package com.dalmefen.retrogames

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** squidJump, tableturf and plinko, built through createGame as the shell builds them and played to their outcome. */
class ClassicGamesTest {
    private val settings = Settings(MemoryStorage())

    private fun run(game: Game, input: Input, ticks: Int, until: () -> Boolean) {
        // repeat still goes through all its ticks after the condition holds; the remaining ticks
        // simply do nothing.
        repeat(ticks) { if (!until()) game.update(1f / 60f, input) }
    }

    @Test
    fun squidJumpRunThatMissesThreeTimesEndsInGameOver() {
        val game = createGame(GameId.JUMP, settings, 1) as JumpGame
        // Standing still, the rising ink takes a life each time.
        run(game, Input(), 10_000) { game.presentation.state == 3 }
        assertEquals(3, game.presentation.state)
        assertEquals(1, game.lives)
        // Once state 3 ends, the finished run is drained as a single record, and lives and stage
        // are back at 3 and 1.
        run(game, Input(), 200) { game.presentation.state != 3 }
        assertEquals(listOf(JumpGame.FinishedRun(0, 1, false)), game.drainRecords())
        assertEquals(3, game.lives)
        assertEquals(1, game.stage)
    }

    @Test
    fun tableturfMatchAgainstTheComputerIsPlayedToItsResult() {
        val game = createGame(GameId.TABLETURF, settings, 1) as TableturfGame
        // Opponent, stage, deck and the opening hand are each taken with A.
        repeat(4) { game.press(Action.A) }
        assertEquals(TableturfGame.Phase.PLAY, game.phase)
        // Twelve turns, each placing the selected card where it is legal, or passing.
        repeat(12) {
            val card = game.hand[game.selected]
            // Tries rotations, then rows, then columns, and takes the first place where the card
            // is legal for player 1, the value that the board cells counted in score hold.
            val move = (0..3).firstNotNullOfOrNull { rot ->
                (0 until game.height).firstNotNullOfOrNull { y ->
                    (0 until game.width).firstOrNull { x -> game.legal(card, x, y, rot, 1) }?.let { x -> Triple(x, y, rot) }
                }
            }
            if (move == null) { game.press(Action.Y); return@repeat }
            // These loops only press RIGHT, DOWN and B, so they end only if each value can reach
            // its target by moving in that one direction.
            while (game.cursorX != move.first) game.press(Action.RIGHT)
            while (game.cursorY != move.second) game.press(Action.DOWN)
            while (game.rotation != move.third) game.press(Action.B)
            game.press(Action.A)
        }
        assertTrue(game.over)
        // Twelve turns leave the round at 13, and the score equals the number of cells the player
        // owns.
        assertEquals(13, game.round)
        assertEquals(game.board.count { it == 1 }, game.score)
        assertTrue(game.score > 1)
        val theirs = game.board.count { it == 2 }
        assertTrue(game.status in listOf("You win ${game.score} : $theirs", "Draw ${game.score} : $theirs", "Rival wins $theirs : ${game.score}"), game.status)
    }

    @Test
    fun plinkoCoinsDropByThemselvesAndBuyAnUpgrade() {
        val game = createGame(GameId.PLINKO, settings, 1) as PlinkoGame
        val ballValue = PlinkoRules.Upgrade.BALL_VALUE
        fun tapA() { game.press(Action.A); game.release(Action.A) }
        // The first tap opens the shop and the second tries to buy at level 0, which fails for
        // lack of coins.
        tapA()
        assertTrue(game.shopOpen)
        tapA()
        assertEquals(0, game.level(ballValue))
        assertEquals("NOT ENOUGH COINS", game.status)
        run(game, Input(), 20_000) { game.cash >= game.price(ballValue) }
        assertTrue(game.totalCollected > 0)
        val cash = game.cash
        tapA()
        assertEquals(1, game.level(ballValue))
        // The purchase cost exactly 10.0, and canBuy is false straight afterwards.
        assertEquals(cash - 10.0, game.cash)
        assertFalse(game.canBuy(ballValue))
    }
}
