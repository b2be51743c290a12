/*
 * Drives three looping 15-frame clocks from a speed value. Drill or coast (chosen by boosting) and
 * debris get the speed divided by 13.5, clamped at zero and multiplied by 1.8, and effectType
 * becomes 2 or 1.
 */
package com.dalmefen.retrogames

class RecoveredMiningAnimation {
    data class Clock(var frame: Float = 0f, var speed: Float = 0f) {
        fun tick() {
            val step = RecoveredRaidersMath.animationStep(
                frame,
                speed,
                1f,
                15,
                1
            )
            frame = step.frame
            speed = step.speed
        }
    }

    val drill = Clock()
    val coast = Clock()
    val debris = Clock()
    var effectType = 0f
        private set

    fun advance(nativeSpeed: Float, boosting: Boolean, clockBeforeActor: Boolean = false) {
        // With clockBeforeActor the ticks use the previous speeds, so new speeds take effect on
        // the next call; otherwise they apply at once.
        if (clockBeforeActor) tick()
        val ratio = nativeSpeed / 13.5f
        val animationSpeed = (if (0f <= ratio) ratio else 0f) * 1.8f
        if (boosting) drill.speed = animationSpeed else coast.speed = animationSpeed
        debris.speed = animationSpeed
        effectType = if (boosting) 2f else 1f
        if (!clockBeforeActor) tick()
    }

    private fun tick() {
        drill.tick()
        coast.tick()
        debris.tick()
    }
}
