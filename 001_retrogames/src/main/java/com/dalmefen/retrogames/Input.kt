/*
 * Holds raw input from keys, stick, touch and tilt, and combines it into axes clamped to -1..1.
 * The navigation axes use only keys and the stick. x and y also add touch, plus tilt when useTilt
 * is set.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sign

class Input {
    val held = mutableSetOf<Action>()
    var stickX = 0f
    var stickY = 0f
    var rightX = 0f
    var tiltX = 0f
    var tiltY = 0f
    var touchX = 0f
    var touchY = 0f
    var useTilt = false
    var sensitivity = 1f
    var deadzone = .12f

    /**
     * Rescales the range past the deadzone to 0..1. With deadzone .12, 0.56 gives 0.44/0.88 = 0.5,
     * and anything at or below 0.12 gives 0.
     */
    private fun filtered(v: Float): Float =
        if (abs(v) <= deadzone) 0f else sign(v) * ((abs(v)-deadzone) / (1-deadzone)).coerceIn(0f,1f)
    val navigationX get() = ((if (Action.RIGHT in held) 1f else 0f) - (if (Action.LEFT in held) 1f else 0f) +
        filtered(stickX)).coerceIn(-1f,1f)
    val navigationY get() = ((if (Action.DOWN in held) 1f else 0f) - (if (Action.UP in held) 1f else 0f) +
        filtered(stickY)).coerceIn(-1f,1f)
    /**
     * Opposite keys cancel each other. Summed sources are clamped, so RIGHT held with a full stick
     * still gives 1. Tilt is multiplied by sensitivity before filtering.
     */
    val x get() = ((if (Action.RIGHT in held) 1f else 0f) - (if (Action.LEFT in held) 1f else 0f) +
        filtered(stickX) + filtered(touchX) + if (useTilt) filtered(tiltX * sensitivity) else 0f).coerceIn(-1f,1f)
    val y get() = ((if (Action.DOWN in held) 1f else 0f) - (if (Action.UP in held) 1f else 0f) +
        filtered(stickY) + filtered(touchY) + if (useTilt) filtered(tiltY * sensitivity) else 0f).coerceIn(-1f,1f)

    /**
     * Leaves useTilt, sensitivity and deadzone unchanged.
     */
    fun clear() {
        held.clear(); stickX = 0f; stickY = 0f; rightX = 0f; tiltX = 0f; tiltY = 0f; touchX = 0f; touchY = 0f
    }
}
