/*
 * Describes an opponent and picks its cards for a level: either the player's deck or a preset deck
 * resolved card number by card number.
 */
package com.dalmefen.retrogames

data class TableturfOpponent(
    val id: String, val name: String, val order: Int,
    val decks: List<String>, val maps: List<String>,
    val aiLevels: List<Int>, val aiTypes: List<String>,
    val usesPlayerDeck: Boolean
) {
    fun cards(level: Int, playerDeck: List<TurfCard>): List<TurfCard> =
        if (usesPlayerDeck) playerDeck else OriginalTableturfData.presetDecks.getValue(decks[level])
            .map(OriginalTableturfData.byNumber::getValue)
}
