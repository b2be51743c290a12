/*
 * Steps through the frames of one of three dance animations. The phase advances by tempo only
 * while live sound plays and wraps at that dance's frame count. The texture name is built from the
 * type letter and a zero-padded frame; switching type restarts the phase.
 */
package com.dalmefen.retrogames

class OriginalBeatz2Dance(initialType: Int = 0) {
    var type = initialType.also { require(it in 0..2) }
        private set
    var phase = 0f
        private set

    val frame: Int get() = phase.toInt().coerceIn(0, frameCount(type) - 1)
    /**
     * Type 1 at frame 7 gives "Dance_B007".
     */
    val texture: String get() = "Dance_${('A' + type)}${frame.toString().padStart(3, '0')}"

    fun select(nextType: Int) {
        require(nextType in 0..2)
        if (nextType != type) {
            type = nextType
            phase = 0f
        }
    }

    fun tick(bpm: Float, liveSound: Boolean) {
        if (!liveSound) return
        // At 100 bpm the phase gains 0.25 of a frame per tick.
        phase += bpm / 100f * 0.25f
        val count = frameCount(type).toFloat()
        // One subtraction wraps the phase, which is enough while a single step stays below the
        // frame count.
        if (phase >= count) phase -= count
    }

    companion object {
        const val X = 218f
        const val Y = 114f
        const val WIDTH = 256f
        const val HEIGHT = 384f

        fun type(name: String) = when (name) {
            "Boy" -> 0
            "Girl" -> 2
            "Jerry" -> 1
            else -> error("Unknown original dance: $name")
        }

        fun frameCount(type: Int) = when (type) {
            0 -> 90
            1 -> 60
            2 -> 74
            else -> error("Unknown original dance: $type")
        }
    }
}
