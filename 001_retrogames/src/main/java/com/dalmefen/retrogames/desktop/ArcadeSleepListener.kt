/*
 * Relays system sleep and wake events to the arcade panel, posting each pause or resume onto the
 * Swing event thread.
 */
package com.dalmefen.retrogames.desktop

import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener

import javax.swing.JFrame
import javax.swing.SwingUtilities

internal class ArcadeSleepListener(
    private val panel: ArcadePanel,
    private val frame: JFrame,
) : SystemSleepListener {
    override fun systemAboutToSleep(e: SystemSleepEvent) {
        SwingUtilities.invokeLater { panel.hostPause() }
    }

    override fun systemAwoke(e: SystemSleepEvent) {
        SwingUtilities.invokeLater {
            // Waking behind another window or without focus leaves the panel paused.
            if (frame.isActive && panel.hasFocus()) panel.hostResume()
        }
    }
}
