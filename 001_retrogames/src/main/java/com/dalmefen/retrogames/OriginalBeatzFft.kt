/*
 * Turns one 512-sample block of 16-bit audio into 256 spectrum magnitudes, then into 16 clamped
 * band levels. analyze windows the samples, runs an in-place radix-2 FFT, reorders the first half
 * and fills magnitudes. reduce reads those magnitudes, so it must run after analyze. Both return
 * their own internal arrays, which the next call overwrites.
 */
package com.dalmefen.retrogames

class OriginalBeatzFft {
    private val real = FloatArray(512)
    private val imaginary = FloatArray(512)
    val magnitudes = FloatArray(256)
    val bands = FloatArray(16)

    fun analyze(samples: IntArray): FloatArray {
        // Exactly 512 samples are required, the fixed transform size; any other length throws
        // IllegalArgumentException.
        require(samples.size == 512)

        for (index in 0 until 512) {
            // Applies the window and scales 16-bit values to about -1..1, so 16384 at weight 1
            // becomes 0.5; the imaginary part restarts at zero.
            real[index] = samples[index] * OriginalBeatzFftTables.window[index] * (1.0f / 32768.0f)
            imaginary[index] = 0.0f
        }

        // Radix-2 butterflies; the last stage needs no twiddle factor.
        for (levelIndex in 1 until 10) {
            // Nine levels for 2^9 points: level 1 has one group of 256 pairs spaced 256 apart, and
            // each level doubles the groups and halves the pairs.
            val groups = 1 shl (levelIndex - 1)
            val pairs = 1 shl (9 - levelIndex)

            for (groupIndex in 0 until groups) {
                for (pairIndex in 0 until pairs) {
                    val top = groupIndex * pairs * 2 + pairIndex
                    val bottom = top + pairs
                    // The twiddle step grows with the group count, so every level indexes the same
                    // tables; level 2, pair 10 uses entry 20.
                    val twiddle = groups * pairIndex
                    val topReal = real[top]
                    val bottomReal = real[bottom]
                    val topImaginary = imaginary[top]
                    val bottomImaginary = imaginary[bottom]

                    real[top] = topReal + bottomReal
                    imaginary[top] = topImaginary + bottomImaginary

                    val difference = topReal - bottomReal
                    val imaginaryDifference = topImaginary - bottomImaginary

                    if (levelIndex < 9) {
                        val cosine = OriginalBeatzFftTables.cosine[twiddle]
                        val negativeSine = OriginalBeatzFftTables.negativeSine[twiddle]
                        // The difference is multiplied by the complex factor (negativeSine +
                        // i·cosine); because butterflies come first, the outputs end up in
                        // permuted order.
                        real[bottom] = difference.fused(negativeSine, -(imaginaryDifference * cosine))
                        imaginary[bottom] = imaginaryDifference.fused(negativeSine, difference * cosine)
                    } else {
                        real[bottom] = difference
                        imaginary[bottom] = imaginaryDifference
                    }
                }
            }
        }

        // Put the first half back in order using the permutation table.
        for (index in 0 until 256) {
            val partner = OriginalBeatzFftTables.permutation[index]
            // Swapping only when partner is larger moves each pair once.
            if (partner > index) {
                val realValue = real[index]
                val imaginaryValue = imaginary[index]
                real[index] = real[partner]
                imaginary[index] = imaginary[partner]
                real[partner] = realValue
                imaginary[partner] = imaginaryValue
            }
        }

        for (index in 0 until 256) {
            magnitudes[index] = sourceSqrt(real[index].fused(real[index], imaginary[index] * imaginary[index]))
        }
        return magnitudes
    }

    fun reduce(): FloatArray {
        var magnitudeIndex = 0
        for (band in 0 until 16) {
            // The sum starts from the band's previous value, so the last result is added in before
            // averaging.
            var value = bands[band]
            val size = OriginalBeatzFftTables.bandSizes[band]
            // magnitudeIndex runs on across bands, so the band sizes must total at most 256.
            for (i in 0 until size) value += magnitudes[magnitudeIndex++]
            value /= size
            // Per-range weighting of the averaged band.
            value *= when {
                band < 6 -> 0.1f
                band < 10 -> 0.2f
                band > 12 -> 2.5f
                else -> 1.0f
            }
            // Band 2 with average 4.0 becomes 0.4, while band 14 with average 0.6 becomes 1.5 and
            // is clamped to 1.0.
            bands[band] = value.coerceIn(0.0f, 1.0f)
        }
        return bands
    }

    companion object {
        private fun Float.fused(multiplier: Float, addend: Float): Float = (this.toDouble() * multiplier + addend).toFloat()

        // Square root from one refined reciprocal-square-root step, nudged up one ulp when it falls short.
        private fun sourceSqrt(value: Float): Float {
            if (value <= 0.0f) return 0.0f
            val estimate = 1.0 / Math.sqrt(value.toDouble())
            val half = value * 0.5f
            val product = (estimate * half).toFloat()
            val correction = (1.5 - estimate * product).toFloat()
            // One Newton step, estimate·(1.5 − half·estimate²), refines the reciprocal root.
            val inverse = (estimate * correction).toFloat()
            var result = value * inverse
            val next = java.lang.Float.intBitsToFloat(java.lang.Float.floatToIntBits(result) + 1)
            if (result * next < value) result = next
            return result
        }
    }
}
