/*
 * Keeps sixteen deck slots of card numbers, each loaded from its own storage key and kept only if
 * it passes valid, otherwise slot 0 takes the starter preset and the rest stay empty. The selected
 * slot is restored from storage, clamped, then reset to 0 if it holds an invalid deck. save and
 * select validate first and write to storage only on change; copyTo writes every slot and the
 * selection to another storage, and syncFrom replays another library through save and select.
 */
package com.dalmefen.retrogames

/** Storage-backed library for exactly sixteen Tableturf decks. */
class TableturfDeckLibrary(private val storage: Storage) {
    private val starter = OriginalTableturfData.presetDecks.getValue("Starter")
    private val slots = MutableList(16) { index ->
        val saved = storage.read("tableturf.deck.$index")?.split(",")?.mapNotNull { it.toIntOrNull() }
        when {
            saved != null && valid(saved) -> saved
            // Slot 0 falls back to the starter preset; other slots default to empty.
            index == 0 -> starter
            else -> emptyList()
        }
    }

    /**
     * A missing or non-numeric stored value gives 0, and a stored 20 is clamped to 15.
     */
    var selectedSlot = (storage.read("tableturf.deck.selected")?.toIntOrNull() ?: 0).coerceIn(0, 15)
        private set

    init {
        // The clamped slot can still hold an empty deck, so selection falls back to slot 0.
        if (!valid(slots[selectedSlot])) selectedSlot = 0
    }

    /**
     * Out-of-range slots are clamped rather than rejected, and callers get a copy.
     */
    fun cards(slot: Int) = slots[slot.coerceIn(0, 15)].toList()
    val selectedCards: List<TurfCard>
        get() = cards(selectedSlot).map { OriginalTableturfData.byNumber.getValue(it) }
    val selectedKey: String
        get() = keyFor(cards(selectedSlot))

    fun name(slot: Int) =
        if (slot == 0 && slots[0] == starter) "Starter Deck" else "Deck ${slot + 1}"

    fun select(slot: Int): Boolean {
        if (slot !in 0..15 || !valid(slots[slot])) return false
        if (selectedSlot != slot) {
            selectedSlot = slot
            storage.write("tableturf.deck.selected", slot.toString())
        }
        return true
    }

    fun save(slot: Int, cards: List<Int>): Boolean {
        if (slot !in 0..15 || !valid(cards)) return false
        // An unchanged deck skips the storage write.
        if (slots[slot] != cards) {
            slots[slot] = cards.toList()
            storage.write("tableturf.deck.$slot", cards.joinToString(","))
        }
        return true
    }

    /** Persists this complete library into another storage target. */
    fun copyTo(target: Storage) {
        slots.forEachIndexed { index, cards -> target.write("tableturf.deck.$index", cards.joinToString(",")) }
        target.write("tableturf.deck.selected", selectedSlot.toString())
    }

    /** Imports every valid deck and the selected deck from a complete library. */
    fun syncFrom(other: TableturfDeckLibrary) {
        // Invalid decks in the other library leave this slot as it was.
        for (slot in 0..15) if (valid(other.slots[slot])) save(slot, other.slots[slot])
        // If that slot is invalid here, select returns false and the current selection stays.
        select(other.selectedSlot)
    }

    companion object {
        fun valid(cards: List<Int>) =
            cards.size == 15 && cards.distinct().size == 15 && cards.all { it in OriginalTableturfData.byNumber }

        fun keyFor(cards: List<Int>): String {
            val starter = OriginalTableturfData.presetDecks.getValue("Starter").toSet()
            // Set comparison ignores order, and other decks are sorted, so any ordering of the
            // same cards yields the same key.
            return if (cards.toSet() == starter) "starter"
            else "deck-" + cards.sorted().joinToString("-")
        }
    }
}
