package com.dalmefen.retrogames.desktop

/**
 * Function reference to desktopOnlinePrompt with four parameters.
 */
internal object DesktopOnlinePromptReference : (String, String, Boolean, (String?) -> Unit) -> Unit {
    /**
     * Forwards the arguments unchanged.
     */
    override fun invoke(first: String, second: String, flag: Boolean, onResult: (String?) -> Unit) {
        desktopOnlinePrompt(first, second, flag, onResult)
    }
}
