/*
 * Maps note kinds to glyphs and vertical offsets, and scrolls notes horizontally toward the hit
 * line at HIT_X at a speed scaled by bpm.
 */
package com.dalmefen.retrogames

/** Note glyphs and lane positions for drawing the chart. */
object OriginalBeatz2Drawing {
  const val HIT_X = -340f
  const val CENTER_Y = -150f
  const val NOTATION_HEIGHT = 130f
  private val glyphs =
    listOf(
      Glyph("Tone_A", 42, 42),
      Glyph("Tone_B", 42, 42),
      Glyph("Tone_A_Big", 58, 58),
      Glyph("Tone_B_Big", 58, 58),
      Glyph("Tone_AB", 50, 112),
      Glyph("Tone_A_Big_B", 58, 114),
      Glyph("Tone_A_B_Big", 58, 114),
      Glyph("Tone_AB_Big", 58, 114),
    )

  /**
   * Any kind outside 0..7 falls back to the first glyph.
   */
  fun glyph(kind: Int): Glyph = glyphs[kind.takeIf { it in 0..7 } ?: 0]

  fun noteY(kind: Int): Float =
    when (kind) {
      // Offset is a quarter of 130, so kinds 0 and 2 sit at -150 + 32.5 = -117.5, and kinds 1 and
      // 3 sit at -182.5.
      0,
      2 -> CENTER_Y + (NOTATION_HEIGHT / 4f)
      1,
      3 -> CENTER_Y - (NOTATION_HEIGHT / 4f)
      else -> CENTER_Y
    }

  // Scroll position relative to the hit line, truncated to whole units.
  fun noteX(sample: Int, clock: Double, bpm: Float?): Float {
    // For example, bpm 120 gives 60 / 10000 = 0.006 per unit, and a null bpm gives 0.005.
    val velocity = ((bpm?.times(0.5) ?: 50.0) / 10000.0).toFloat()
    // When sample - clock equals 1750, x is exactly HIT_X; toInt truncates toward zero, so -339.6
    // becomes -339.
    return (HIT_X + (sample - 1750 - clock) * velocity).toInt().toFloat()
  }

  fun visible(x: Float): Boolean = x > -640f && x < 640f

  /**
   * A note at exactly x = -640 fails visible but is still active here.
   */
  fun activeAfterScroll(x: Float): Boolean = x > -641f

  data class Glyph(val texture: String, val width: Int, val height: Int)
}
