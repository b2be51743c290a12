package com.dalmefen.retrogames.desktop

import javax.swing.JOptionPane
import javax.swing.JPasswordField

/**
 * done is called synchronously, with the text or with null when the dialog is cancelled.
 */
internal fun desktopOnlinePrompt(title: String, value: String, secret: Boolean, done: (String?) -> Unit) {
    if (secret) {
        val field = JPasswordField(value)
        val accepted = JOptionPane.showConfirmDialog(null, field, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
        // The password characters are wiped once they have been handed over.
        val chars = field.password
        done(if (accepted) String(chars) else null)
        chars.fill('\u0000')
    } else done(JOptionPane.showInputDialog(null, title, value))
}
