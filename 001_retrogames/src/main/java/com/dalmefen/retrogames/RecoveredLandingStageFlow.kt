/*
 * Steps a stage transition one frame per update call through phases 4, 5, 7 and 6, then stops in
 * phase 1. Phase 4 is a 48-frame departure clock, and phase 5 a 60-frame scroll that advances
 * stage and slides the old map out and the new one in. Phase 7 holds a card for up to 46 frames or
 * until a press, and phase 6 is a 48-frame arrival clock. update returns true only on the call
 * that enters phase 1.
 */
package com.dalmefen.retrogames

class RecoveredLandingStageFlow(
    initialStage: Int,
    initialBodyX: Float,
    initialLaunchX: Float,
    initialGoalX: Float,
    initialMapX: Float,
    initialRemaining: Int,
    initialSquidX: Float,
    initialSquidY: Float,
) {
    companion object {
        /**
         * Sixty steps of 1120/60, about 18.67 each, move by exactly 1120 over phase 5's frames 0
         * to 59, so newMapX goes from 1120 to about 0.
         */
        private const val SCROLL_STEP = 1120f / 60f
    }

    var phase = 4
        private set
    var phaseFrame = 0
        private set
    var stage = initialStage
        private set
    var bodyX = initialBodyX
        private set
    var oldLaunchX = initialLaunchX
        private set
    var oldGoalX = initialGoalX
        private set
    var oldMapX = initialMapX
        private set
    var newMapX = 0f
        private set
    var remainingFrames = initialRemaining
        private set
    var goalX = initialSquidX
        private set
    var goalY = initialSquidY
        private set
    var cardVisible = false
        private set
    var comeOnVisible = false
        private set
    var specialPad = false
        private set
    var oldMapVisible = true
        private set
    val departure = RecoveredLandingResultFlow.Clock(48f)
    val arrival = RecoveredLandingResultFlow.Clock(48f)

    fun update(pressed: Boolean): Boolean {
        if (phase == 1) return false
        // Skipped at phaseFrame 0, so a clock started by play on this call first advances on the
        // next; departure thus ends at phaseFrame 48.
        if (phaseFrame > 0) {
            departure.tick()
            arrival.tick()
        }
        when (phase) {
            4 -> {
                if (phaseFrame == 0) departure.play()
                if (departure.flags and 1 != 0) return change(5)
            }
            5 -> {
                if (phaseFrame == 0) {
                    stage++
                    newMapX = 1120f
                }
                bodyX -= SCROLL_STEP
                oldLaunchX -= SCROLL_STEP
                oldGoalX -= SCROLL_STEP
                // The reset comes after this frame's subtraction, so oldLaunchX still loses 30
                // more steps, 560 in all, over frames 30 to 59.
                if (phaseFrame == 29) {
                    oldLaunchX = RecoveredRaidersMath.fused(
                        160f,
                        -.5f,
                        1200f,
                    )
                    specialPad = stage == 10
                }
                oldMapX -= SCROLL_STEP
                newMapX -= SCROLL_STEP
                if (phaseFrame >= 59) {
                    remainingFrames = 3600
                    oldMapVisible = false
                    return change(7)
                }
            }
            6 -> {
                if (phaseFrame == 0) {
                    goalX = oldLaunchX + 0f
                    goalY = 40f
                    arrival.play()
                }
                if (arrival.flags and 1 != 0) {
                    comeOnVisible = true
                    return change(1)
                }
            }
            7 -> {
                if (phaseFrame == 0) cardVisible = true
                // A press on frame 0 shows and hides the card within the same call.
                if (phaseFrame > 45 || pressed) {
                    cardVisible = false
                    return change(6)
                }
            }
        }
        phaseFrame++
        return false
    }

    /**
     * Returning before the phaseFrame increment leaves the new phase at frame 0 on the next call.
     */
    private fun change(next: Int): Boolean {
        phase = next
        phaseFrame = 0
        return next == 1
    }
}
