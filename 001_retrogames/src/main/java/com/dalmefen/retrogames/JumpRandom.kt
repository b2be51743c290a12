/*
 * Xorshift-style generator over four Int words, seeded by mixing the seed into the first word.
 * bounded and fraction derive their values from next.
 */
package com.dalmefen.retrogames

class JumpRandom(seed: Int) {
  private var x = seed xor 0x75bcd15
  private var y = 362_436_069
  private var z = 521_288_629
  private var w = 88_675_123

  /**
   * Exposes the four state words as unsigned values.
   */
  internal fun state(): List<UInt> = listOf(x.toUInt(), y.toUInt(), z.toUInt(), w.toUInt())

  fun next(): UInt {
    var t = x
    t = t xor (t shl 11)
    x = y
    y = z
    z = w
    w = w xor (w ushr 19) xor t xor (t ushr 8)
    return w.toUInt()
  }

  /**
   * Takes the high 32 bits of the draw times range, giving [0, range) for a positive range. A draw
   * of 0x80000000 with range 10 yields 5.
   */
  fun bounded(range: Int): Int = ((next().toLong() and 0xffffffffL) * range ushr 32).toInt()

  /**
   * Puts the top 23 bits of a draw into the mantissa of a float in [1, 2), then subtracts 1 to
   * give a value in [0, 1).
   */
  fun fraction(): Float =
    Float.fromBits(((next() shr 9) or 0x3f800000u).toInt()) - 1f
}
