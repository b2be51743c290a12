/*
 * Drives ArcadeShell the way the window does: each tap draws a frame with a painter that draws
 * nothing, then clicks the centre of the target with the wanted label, and each key press is
 * followed at once by its release. Every shell gets a clock that always returns 1,000 and a
 * MemoryStorage that the tests keep. Fresh Settings and Leaderboards built over that same storage
 * read back what the shell wrote, which is how the tests check that changes persist.
 */
package com.dalmefen.retrogames

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ArcadeShellTest {
    /**
     * The shell only needs some Painter to lay out its targets during render, so every call here
     * does nothing.
     */
    private object Blank : Painter {
        override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) = Unit
        override fun circle(x: Float, y: Float, r: Float, color: Int) = Unit
        override fun line(x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float) = Unit
        override fun text(text: String, x: Float, y: Float, size: Float, color: Int, centered: Boolean) = Unit
        override fun image(name: String, x: Float, y: Float, w: Float, h: Float) = Unit
        override fun push(x: Float, y: Float, scale: Float) = Unit
        override fun pop() = Unit
    }

    /** Draws a frame, then clicks the centre of the button labelled [label], as the window's mouse does. */
    private fun ArcadeShell.tap(label: String) {
        // The frame is drawn first so that targets match the screen being clicked; first throws
        // NoSuchElementException if no target has the label.
        render(Blank, 400f, 700f)
        val t = targets.first { it.label == label }
        // Down and up happen at the same point with pointer 0, so the shell sees one click and no
        // drag.
        pointerDown(0, t.x + t.w / 2, t.y + t.h / 2)
        pointerUp(0, t.x + t.w / 2, t.y + t.h / 2)
    }

    /**
     * Each action is released before the next one is pressed, so every action counts as a separate
     * tap.
     */
    private fun ArcadeShell.keys(vararg actions: Action) = actions.forEach { press(it); release(it) }

    private fun shell(storage: Storage = MemoryStorage()) = ArcadeShell(GameId.OMOK, storage) { 1_000L }

    @Test
    fun startPauseResumeRestartAndHome() {
        val shell = shell()
        shell.tap("Play")
        // This reference is kept so that an identity check can tell resuming, which keeps this
        // game, from restarting, which replaces it.
        val first = shell.game
        assertEquals(Screen.PLAY, shell.screen); assertTrue(first is OmokGame); assertTrue(shell.isPlaying)
        shell.update(0.1f)
        shell.keys(Action.START)
        assertEquals(Screen.PAUSE, shell.screen)
        shell.keys(Action.START)
        assertEquals(Screen.PLAY, shell.screen); assertTrue(shell.game === first)
        shell.pause()
        shell.tap("Restart")
        assertEquals(Screen.PLAY, shell.screen); assertNotSame(first, shell.game)
        shell.pause()
        shell.tap("Main menu")
        assertEquals(Screen.HOME, shell.screen)
    }

    @Test
    fun finishedRunIsRecordedUnderModeKeyWithInitials() {
        // The initials are stored before the shell is built, so the recorded entry carries "ZED".
        val storage = MemoryStorage().apply { write("player.initials", "ZED") }
        val shell = shell(storage)
        shell.tap("Play")
        // Ready, start, then the in-game actions menu: offer a draw and confirm it (a draw scores 1,000).
        shell.keys(Action.A, Action.A, Action.X, Action.DOWN, Action.A, Action.RIGHT, Action.A)
        assertTrue(shell.game!!.over)
        // The update after the game ends records the run; the expected entry is the 1,000 score,
        // the Long 1_000L from the fixed clock, and the stored initials.
        shell.update(0.02f)
        val entries = Leaderboards(storage).entries(GameId.OMOK.id, Settings(storage).modeKey(GameId.OMOK))
        assertEquals(listOf(ScoreEntry(1_000, 1_000L, "ZED")), entries)
    }

    @Test
    fun settingsChangePersists() {
        val storage = MemoryStorage()
        val shell = shell(storage)
        shell.tap("Settings")
        assertEquals(Screen.SETTINGS, shell.screen)
        // rows gives pairs of id and label; tapping the row with id 1 once must leave sound false
        // in a separate Settings over the same storage.
        shell.tap(shell.settings.rows(GameId.OMOK).first { it.first == 1 }.second)
        assertEquals(false, Settings(storage).sound)
    }

    @Test
    fun initialsEditorSavesNewInitials() {
        val storage = MemoryStorage()
        val shell = shell(storage)
        shell.editInitials()
        shell.keys(Action.UP, Action.RIGHT, Action.DOWN, Action.START)
        assertNull(shell.initialsEditor)
        assertEquals("B9A", shell.playerInitials)
        // A new shell over the same storage reads the saved initials back.
        assertEquals("B9A", shell(storage).playerInitials)
    }

    // matchCards saves under CardsGame.modeKey; the records screen opened from home reads Settings.modeKey.
    @Test
    fun finishedRunShowsInLocalRecordsOpenedFromHome() {
        val shell = ArcadeShell(GameId.CARDS, MemoryStorage().apply { write("player.initials", "ZED") }) { 1_000L }
        shell.tap("Play")
        val game = shell.game as CardsGame
        // 12 cards against the computer: choose the size, start, and sit out the preview.
        shell.keys(Action.A, Action.A)
        // Steps in 0.1 s updates until the preview ends; the loop never ends if the phase never
        // reaches PLAY.
        while (game.phase != CardsGame.Phase.PLAY) shell.update(0.1f)
        // Turn up one pair, then agree a draw: one pair scores 1,000.
        fun goTo(index: Int) {
            // The cursor's row is cursor / columns, so DOWN is pressed until the rows match and
            // RIGHT until the index matches; with 4 columns, index 6 lies in row 1.
            while (game.cursor / game.columns != index / game.columns) shell.keys(Action.DOWN)
            while (game.cursor != index) shell.keys(Action.RIGHT)
            shell.keys(Action.A)
        }
        val first = 0
        // The second index is any other card with the same value as card 0, so the two picks make
        // a pair.
        goTo(first); goTo(game.cards.indices.first { it != first && game.cards[it] == game.cards[first] })
        // This is the same action-menu sequence that ends the Omok game in a draw.
        shell.keys(Action.X, Action.DOWN, Action.A, Action.RIGHT, Action.A)
        assertTrue(game.over)
        shell.update(0.02f)
        shell.pause()
        shell.tap("Main menu")
        shell.tap("Local records")
        assertEquals(Screen.SCORES, shell.screen)
        shell.render(Blank, 400f, 700f)
        // On failure the message lists every target label.
        assertTrue(shell.targets.any { it.label == "1.  ZED   Score: 1000" }, shell.targets.joinToString { it.label })
    }
}
