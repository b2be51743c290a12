/*
 * Holds the juggling timing constants and draws overlays for the current phase. The countdown is
 * drawn only in COUNTDOWN. The result panel is drawn in RESULT_WAIT or RESULT, and only while the
 * result decision marks it visible.
 */
package com.dalmefen.retrogames

object ObservedJugglingFlow {
    const val READY_ANIMATION_TICKS = 120
    /**
     * The countdown lasts one tick longer than the ready animation.
     */
    const val COUNTDOWN_TICKS = READY_ANIMATION_TICKS + 1
    const val RESULT_WAIT_TICKS = 60

    fun countdown(ticks: Int) = OriginalRaidersCountdown.digit(ticks)

    // Wraps the whole turn count into one of four poses, negative turns included.
    fun fishPose(turns: Float) = ((turns.toInt() % 4) + 4) % 4

    /**
     * fishPose example: turns -1.5 truncates to -1, -1 % 4 is -1, and adding 4 then taking % 4
     * gives pose 3.
     */
    fun render(p: Painter, game: JugglingGame, width: Float, height: Float) {
        if (game.phase == JugglingGame.Phase.COUNTDOWN)
            OriginalRaidersCountdown.render(p, width, height, game.countdownDigit)
        if ((game.phase == JugglingGame.Phase.RESULT_WAIT || game.phase == JugglingGame.Phase.RESULT) &&
            game.resultDecision.panelVisible)
            RecoveredRaidersResult.render(
                p, GameId.JUGGLING, game.score, game.resultFocus, game.resultFrame,
                width, height, game.roundPresentation, game.compactPresentation,
                game.priorBestScore,
                game.resultDecision.cursorVisible, game.resultDecision.cursorMask,
            )
    }
}
