package com.dalmefen.retrogames

object RecoveredJugglingPerfectText {
    fun render(p: Painter, width: Float, height: Float, visible: Boolean) {
        // Positions are laid out on a 1280x960 screen and scaled to the target size.
        if (!visible || width <= 0f || height <= 0f) return
        // On a 640x480 target, "PERFECT" lands at 180, 130.75 with 50x50 glyphs.
        val sx = width / 1280f
        val sy = height / 960f
        OriginalRaidersFont.draw(p, "PERFECT", 360f * sx, 261.5f * sy, 100f * sx, 100f * sy)
        OriginalRaidersFont.draw(p, "CLEAR", 440f * sx, 341.5f * sy, 100f * sx, 100f * sy)
    }
}
