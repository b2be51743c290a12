package com.dalmefen.retrogames

import kotlin.math.pow

/**
 * Player sprite layers: every layer is drawn as a 36x36 quad centered on the
 * player position.
 */
object OriginalJumpRender {
    data class Layer(
        val texture: String,
        val rotation: Float = 0f,
        val red: Float = 1f,
        val green: Float = 1f,
        val blue: Float = 1f
    )

    /** Supply the current frame and the persistent player-local counters. */
    fun layers(
        frame: Int,
        charge: Int,
        stateTicks: Int,
        state: Int,
        powerFrames: Int
    ): List<Layer> {
        val base = OriginalJumpAnimation.texture(frame)
        if (state == 1) {
            // A missed player lies rotated and fades to black.
            val color = OriginalJumpPresentation.deathTint(stateTicks)
            return listOf(Layer(base, -90f, color, color, color))
        }
        val layers = ArrayList<Layer>(3)
        /**
         * At exactly 60 the layer flashes every 4 ticks. Green alternates between 0.7^2.2 ≈ 0.46
         * and 0, blue is 0 and red stays 1.
         */
        layers += if (charge == 60) {
            val color =
                if ((stateTicks / 4) % 2 == 0) (0.7f).pow(2.2f) else 0f
            Layer(base, green = color, blue = 0f)
        } else {
            // No tint up to 30, then green and blue fade out until 60.
            val fill = (charge - 30f).takeIf { it > 0f }?.div(30f) ?: 0f
            // At charge 45, fill is 0.5 and the color is 0.5^2.2 ≈ 0.22.
            val color = (1f - fill).pow(2.2f)
            Layer(base, green = color, blue = color)
        }
        if (powerFrames > 0) {
            // Alternates between textures 1 and 2 every 10 frames.
            layers += Layer("jump-kira${powerFrames % 20 / 10 + 1}")
        }
        return layers
    }

    fun draw(p: Painter, x: Float, y: Float, frame: Int, charge: Int, stateTicks: Int, state: Int, powerFrames: Int) {
        for (layer in layers(frame, charge, stateTicks, state, powerFrames)) {
            // Offsetting by half of 36 centers the quad on x, y.
            p.imageTintedRotated(
                layer.texture, x - 18f, y - 18f, 36f, 36f, layer.rotation,
                layer.red, layer.green, layer.blue, 1f
            )
        }
    }
}
