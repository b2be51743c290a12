package com.dalmefen.retrogames.desktop

/**
 * Function reference to desktopOnlinePrompt with four parameters.
 */
internal object DesktopOnlinePromptReference : (String, String, Boolean, (String?) -> Unit) -> Unit {
    /**
     * Forwards the arguments unchanged.
     */
    override fun invoke(title: String, value: String, secret: Boolean, onResult: (String?) -> Unit) {
        desktopOnlinePrompt(title, value, secret, onResult)
    }
}
