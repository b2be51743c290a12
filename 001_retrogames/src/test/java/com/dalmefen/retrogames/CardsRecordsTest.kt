package com.dalmefen.retrogames

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CardsRecordsTest {
    private object Blank : Painter {
        override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) = Unit
        override fun circle(x: Float, y: Float, r: Float, color: Int) = Unit
        override fun line(x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float) = Unit
        override fun text(text: String, x: Float, y: Float, size: Float, color: Int, centered: Boolean) = Unit
        override fun image(name: String, x: Float, y: Float, w: Float, h: Float) = Unit
        override fun push(x: Float, y: Float, scale: Float) = Unit
        override fun pop() = Unit
    }

    private fun ArcadeShell.tap(label: String) {
        render(Blank, 400f, 700f)
        val t = targets.first { it.label == label }
        pointerDown(0, t.x + t.w / 2, t.y + t.h / 2)
        pointerUp(0, t.x + t.w / 2, t.y + t.h / 2)
    }

    private fun ArcadeShell.keys(vararg actions: Action) = actions.forEach { press(it); release(it) }

    @Test
    fun finishedRunShowsInLocalRecordsOpenedFromHome() {
        val shell = ArcadeShell(GameId.CARDS, MemoryStorage().apply { write("player.initials", "ZED") }) { 1_000L }
        shell.tap("Play")
        val game = shell.game as CardsGame
        // 12 cards against the computer: choose the size, start, and sit out the preview.
        shell.keys(Action.A, Action.A)
        while (game.phase != CardsGame.Phase.PLAY) shell.update(0.1f)
        // Turn up one pair, then agree a draw: one pair scores 1,000.
        fun goTo(index: Int) {
            while (game.cursor / game.columns != index / game.columns) shell.keys(Action.DOWN)
            while (game.cursor != index) shell.keys(Action.RIGHT)
            shell.keys(Action.A)
        }
        val first = 0
        goTo(first); goTo(game.cards.indices.first { it != first && game.cards[it] == game.cards[first] })
        shell.keys(Action.X, Action.DOWN, Action.A, Action.RIGHT, Action.A)
        assertTrue(game.over)
        shell.update(0.02f)
        shell.pause()
        shell.tap("Main menu")
        shell.tap("Local records")
        assertEquals(Screen.SCORES, shell.screen)
        shell.render(Blank, 400f, 700f)
        assertTrue(shell.targets.any { it.label == "1.  ZED   Score: 1000" }, shell.targets.joinToString { it.label })
    }
}
