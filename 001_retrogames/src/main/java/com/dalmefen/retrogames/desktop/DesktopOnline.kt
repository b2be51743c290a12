package com.dalmefen.retrogames.desktop

import javax.swing.JOptionPane
import javax.swing.JPasswordField

/**
 * done is called synchronously, with the text or with null when the dialog is cancelled.
 */
internal fun desktopOnlinePrompt(title: String, value: String, secret: Boolean, done: (String?) -> Unit) {
    if (secret) {
        val field = JPasswordField(value)
        // The dialog opens with the field focused, not the OK button, so typed text is not lost.
        val pane = object : JOptionPane(field, PLAIN_MESSAGE, OK_CANCEL_OPTION) { override fun selectInitialValue() { field.requestFocusInWindow() } }
        pane.createDialog(null, title).apply { isVisible = true; dispose() }
        val accepted = pane.value == JOptionPane.OK_OPTION
        // The password characters are wiped once they have been handed over.
        val chars = field.password
        done(if (accepted) String(chars) else null)
        chars.fill('\u0000')
    } else done(JOptionPane.showInputDialog(null, title, value))
}
