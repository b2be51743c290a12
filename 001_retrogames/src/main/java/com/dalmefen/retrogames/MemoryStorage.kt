/*
 * Each write replaces the earlier value, and reading an unwritten key yields null.
 */
package com.dalmefen.retrogames

/** Storage kept in memory only. */
internal class MemoryStorage : Storage {
    private val values = mutableMapOf<String, String>()
    override fun read(key: String) = values[key]
    override fun write(key: String, value: String) { values[key] = value }
}
