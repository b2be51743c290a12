package com.dalmefen.retrogames

/**
 * Glyph font for Beatz2 text. One texture per character: "beatz2-glyph-<code>" with the decimal
 * code point, for the printable ASCII characters 33..126 plus "…" (8230) and "ω" (969). Space and
 * any other character draw as a blank cell. Every cell is [ADVANCE] of the size wide and the size
 * high, with the baseline at its bottom edge.
 */
object OriginalBeatz2Font {
    const val ADVANCE = 0.6f
    private val codes = (33..126) + '…'.code + 'ω'.code
    val textureNames = codes.map { "beatz2-glyph-$it" }

    fun measure(text: String, size: Float): Float = text.length * size * ADVANCE

    /** Draws [text] centred on x with its baseline at y, shrunk to fit [maxWidth]. */
    fun draw(
        p: Painter,
        text: String,
        x: Float,
        y: Float,
        size: Float,
        maxWidth: Float,
        red: Float = 1f,
        green: Float = 1f,
        blue: Float = 1f,
    ) {
        if (text.isEmpty() || size <= 0f || maxWidth <= 0f) return
        val height = minOf(size, maxWidth / measure(text, 1f))
        val width = height * ADVANCE
        val left = x - text.length * width / 2f
        text.forEachIndexed { index, character ->
            if (character.code in codes) {
                p.imageTintedRotated("beatz2-glyph-${character.code}", left + index * width, y - height, width, height, 0f, red, green, blue, 1f)
            }
        }
    }
}
