/*
 * Ties the arcade panel's pause and resume to window activation and, once the window has closed,
 * detaches the sleep listener, closes the online transport if one exists, then closes the panel.
 */
package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.ArcadeShell

import java.awt.Desktop
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

internal class ArcadeWindowListener(
    private val shell: ArcadeShell,
    private val panel: ArcadePanel,
    private val systemDesktop: Desktop?,
    private val sleepListener: ArcadeSleepListener,
) : WindowAdapter() {
    override fun windowActivated(e: WindowEvent) = panel.hostResume()

    override fun windowDeactivated(e: WindowEvent) = panel.hostPause()

    override fun windowClosing(e: WindowEvent) = panel.hostPause()

    override fun windowClosed(e: WindowEvent) {
        // runCatching swallows any failure here so the transport and panel still get closed.
        runCatching { systemDesktop?.removeAppEventListener(sleepListener) }
        shell.online.transport?.close()
        panel.close()
    }
}
