/*
 * Rounds a stage down to its five-stage block: stage 7 gives checkpoint 6.
 */
package com.dalmefen.retrogames

interface CampaignGame {
    val stage: Int
    val checkpoint: Int get() = ((stage - 1) / 5) * 5 + 1
    fun continueFromCheckpoint()
}
