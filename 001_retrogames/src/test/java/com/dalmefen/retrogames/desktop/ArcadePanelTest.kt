package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.ArcadeShell
import com.dalmefen.retrogames.GameId
import com.dalmefen.retrogames.MemoryStorage
import com.dalmefen.retrogames.Screen
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class ArcadePanelTest {
    /** The panel, headless and without a frame, takes keys from home into play, pauses, and goes back home through the pause menu. */
    @Test
    fun keysLeadFromHomeIntoPlayAndBack() {
        val shell = ArcadeShell(GameId.OMOK, MemoryStorage()) { 0L }
        lateinit var panel: ArcadePanel
        fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)
        // Paints a frame as the window would (this lays out the targets), then presses and releases a key.
        fun key(code: Int) = edt {
            panel.paint(BufferedImage(400, 700, BufferedImage.TYPE_INT_ARGB).createGraphics())
            for (type in listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
                val event = KeyEvent(panel, type, 0L, 0, code, KeyEvent.CHAR_UNDEFINED)
                panel.keyListeners.forEach { if (type == KeyEvent.KEY_PRESSED) it.keyPressed(event) else it.keyReleased(event) }
            }
        }
        edt { panel = ArcadePanel(shell, emptyMap()).apply { setSize(400, 700) } }
        try {
            key(KeyEvent.VK_ENTER)
            assertEquals(Screen.PLAY, shell.screen)
            val game = shell.game
            key(KeyEvent.VK_ESCAPE)
            assertEquals(Screen.PAUSE, shell.screen)
            key(KeyEvent.VK_DOWN); key(KeyEvent.VK_DOWN); key(KeyEvent.VK_SPACE)
            assertEquals(Screen.HOME, shell.screen)
            assertSame(game, shell.game)
        } finally {
            edt { panel.close() }
        }
    }
}
