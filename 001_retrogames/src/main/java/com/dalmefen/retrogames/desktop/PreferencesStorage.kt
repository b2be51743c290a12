package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.Storage

import java.util.prefs.Preferences

internal class PreferencesStorage(
    private val prefs: Preferences,
) : Storage {
    /**
     * Gives null when the key is absent.
     */
    override fun read(key: String): String? = prefs.get(key, null)

    override fun write(key: String, value: String) {
        prefs.put(key, value)
        // Idle progress is pushed to the backing store immediately.
        if (key == "plinko.idle.progress.v1") prefs.flush()
    }
}
