/*
 * Draws the hopping game's overlays: the countdown digit during COUNTDOWN, and the result panel
 * during TIME_UP or RESULT once resultDecision marks it visible, passing on its cursor visibility
 * and mask.
 */
package com.dalmefen.retrogames

object OriginalHoppingFlow {
    const val countdownSeconds = 2.0
    const val resultDelaySeconds = 1.0

    fun render(p: Painter, game: HoppingGame, width: Float, height: Float) {
        if (game.phase == HoppingGame.Phase.COUNTDOWN) {
            OriginalRaidersCountdown.render(p, width, height, game.countdownDigit)
        }
        if ((game.phase == HoppingGame.Phase.TIME_UP || game.phase == HoppingGame.Phase.RESULT) &&
            game.resultDecision.panelVisible
        ) {
            RecoveredRaidersResult.render(
                p, GameId.HOPPING, game.score, game.resultFocus, game.resultFrame,
                width, height, game.roundPresentation, game.compactPresentation,
                game.priorBestScore, game.resultDecision.cursorVisible,
                game.resultDecision.cursorMask,
            )
        }
    }
}
