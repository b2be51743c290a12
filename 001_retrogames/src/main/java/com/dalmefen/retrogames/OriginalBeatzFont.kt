/*
 * Maps text onto 64 glyph textures for codes 0x20 to 0x5f. draw centers the text on a point and
 * shrinks the glyphs so the whole string fits a width limit.
 */
package com.dalmefen.retrogames

object OriginalBeatzFont {
    const val SOURCE_WIDTH = 24.150944f
    const val SOURCE_HEIGHT = 24.0f
    val textureNames = (0x20..0x5f).map { "beatz-glyph-$it" }

    // Upper-cases letters and replaces anything outside the glyph range with a space.
    fun display(text: String): String = text.map {
        var code = it.code
        if (code in 0x61..0x7a) code -= 0x20
        code.takeIf { value -> value in 0x20..0x5f }?.toChar() ?: ' '
    }.joinToString("")

    fun transportIcon(playing: Boolean, animation: Int, unlocked: Boolean = true): String = when {
        !playing -> "beatz-stop"
        // While playing, beatz-play is shown only when unlocked and animation is below 90;
        // otherwise beatz-play2 is shown.
        unlocked && animation < 90 -> "beatz-play"
        else -> "beatz-play2"
    }

    fun draw(
        p: Painter,
        text: String,
        x: Float,
        y: Float,
        height: Float,
        maxWidth: Float = Float.MAX_VALUE,
        red: Float = 1.0f,
        green: Float = 1.0f,
        blue: Float = 1.0f,
    ) {
        val rendered = display(text)
        if (rendered.isEmpty() || height <= 0.0f || maxWidth <= 0.0f) return

        // Caps the height so that length × glyph width ≤ maxWidth; 10 characters, maxWidth 100 and
        // height 30 give about 9.94 high and exactly 10 wide.
        val scaledHeight = minOf(height, maxWidth / rendered.length * SOURCE_HEIGHT / SOURCE_WIDTH)
        val scaledWidth = scaledHeight * SOURCE_WIDTH / SOURCE_HEIGHT
        // x is the horizontal center and y the bottom edge.
        val left = x - rendered.length * scaledWidth * 0.5f

        rendered.forEachIndexed { index, character ->
            p.imageTintedRotated("beatz-glyph-${character.code}", left + index * scaledWidth, y - scaledHeight, scaledWidth, scaledHeight, 0.0f, red, green, blue, 1.0f)
        }
    }
}
