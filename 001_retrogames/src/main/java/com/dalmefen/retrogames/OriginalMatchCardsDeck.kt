/*
 * Deals cardCount / 2 distinct faces from 0 to 14, doubles each into a pair and shuffles the
 * result; require rejects any count other than 12, 20 or 30.
 */
package com.dalmefen.retrogames

import kotlin.random.Random

object OriginalMatchCardsDeck {
    fun deal(cardCount: Int, random: Random): List<Int> {
        require(cardCount in listOf(12, 20, 30))
        return (0..14).shuffled(random).take(cardCount / 2).flatMap { listOf(it, it) }.shuffled(random)
    }
}
