package com.dalmefen.retrogames

/** A single recorded game score. [initials] defaults to the "---" placeholder. Pure data, no
 *  Android dependency. */
data class ScoreEntry(val score: Int, val timestamp: Long, val initials: String = "---")
