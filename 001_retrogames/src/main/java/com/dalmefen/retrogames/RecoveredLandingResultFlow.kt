/*
 * Runs a result screen as two frame clocks, with update called once per frame. Entering plays over
 * 240 frames, then leaving plays over 30. After leaving ends, award and nextPhase are set and
 * update returns true once. A press can cut entering short; either a second press or 120 counted
 * frames then starts leaving.
 */
package com.dalmefen.retrogames

class RecoveredLandingResultFlow(
    private val total: Int,
    private val stage: Int,
) {
    class Clock(val duration: Float) {
        var frame = 0f
            private set
        var speed = 0f
            private set
        var flags = 0
            private set

        fun play() {
            frame = 0f
            speed = 1f
            // Infix or and and bind equally and run left to right, so this sets 0x800 and clears
            // the low four bits, including the end bit.
            flags = flags or 0x800 and 0xfff0
        }

        fun end() {
            frame = duration
            speed = 0f
            flags = flags or 0x800 and 0xfff0
        }

        // Bit 0 of flags is set only on the tick that reaches the end.
        fun tick() {
            flags = flags and 0xfff0
            if (speed == 0f) return
            frame += speed
            if (frame >= duration) {
                frame = duration
                speed = 0f
                flags = flags or 1
            }
        }
    }

    val entering = Clock(240f)
    val leaving = Clock(30f)
    var phaseFrame = 0
        private set
    var skipCounter = 0
        private set
    var skipCounterActive = false
        private set
    var skipUsed = false
        private set
    var leavingStarted = false
        private set
    var award: Int? = null
        private set
    var nextPhase: Int? = null
        private set

    val visible get() = entering.frame >= 15f && (!leavingStarted || leaving.frame < 15f)

    fun update(pressed: Boolean): Boolean {
        if (nextPhase != null) return false
        if (phaseFrame == 0) entering.play()
        else {
            entering.tick()
            leaving.tick()
        }
        // Skip is allowed once, after frame 15. Because end does not set the end bit, leaving then
        // waits for another press or for skipCounter to reach 120.
        if (!skipUsed && phaseFrame > 15 && entering.speed != 0f && pressed) {
            skipUsed = true
            skipCounterActive = true
            entering.end()
        } else if (leaving.speed == 0f && entering.frame == entering.duration && pressed) {
            skipCounterActive = false
            startLeaving()
        }
        if (skipCounterActive) skipCounter += 1
        if (skipCounter == 120) startLeaving()
        // With no skip, entering ends at phaseFrame 240, leaving starts on that call and finishes
        // at 270.
        if (entering.flags and 1 != 0) startLeaving()
        val finished = leaving.flags and 1 != 0
        if (finished) {
            award = total
            nextPhase = if (stage < 10) 4 else 8
        }
        phaseFrame += 1
        return finished
    }

    private fun startLeaving() {
        leaving.play()
        leavingStarted = true
    }
}
