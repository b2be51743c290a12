/*
 * Edits three-character initials. `normalize` keeps only letters and digits, uppercased and
 * padded, so "ab!" becomes "ABA". `slot` wraps over the three positions, and `cycle` rolls the
 * selected character around `ALPHABET`.
 */
package com.dalmefen.retrogames

class ArcadeInitials(value: String) {
    var value = normalize(value)
        private set
    var slot = 0
        private set

    fun select(index: Int) { slot = index.coerceIn(0, 2) }
    fun move(delta: Int) { slot = (slot + delta + 3) % 3 }

    fun cycle(delta: Int) {
        val chars = value.toCharArray()
        val index = ALPHABET.indexOf(chars[slot])
        // Wraps both ways: index 0 with delta -1 gives 35, which is '9'.
        chars[slot] = ALPHABET[(index + delta % ALPHABET.length + ALPHABET.length) % ALPHABET.length]
        value = String(chars)
    }

    companion object {
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        fun normalize(value: String) = value.uppercase().filter { it in ALPHABET }.take(3).padEnd(3, 'A')
    }
}
