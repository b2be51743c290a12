package com.dalmefen.retrogames

// Spectrum of the left channel of 16-bit stereo PCM, analyzed in 512-frame blocks.
class BeatzPcmSpectrum(pcm: ByteArray, private val frames: Int, private val loopStart: Int?) {
    private val samples = IntArray(512)
    private val fft = OriginalBeatzFft()
    /**
     * Starts at a block no frame maps to, so the first call always analyzes.
     */
    private var block = Long.MIN_VALUE

    /**
     * Each frame is four bytes, two 16-bit channels.
     */
    init { require(pcm.size == frames * 4 && (loopStart == null || loopStart in 0 until frames)) }

    /**
     * Little-endian: the low byte is masked and the high byte keeps the sign.
     */
    private val left = ShortArray(frames) { frame ->
        (pcm[frame * 4].toInt() and 0xff or (pcm[frame * 4 + 1].toInt() shl 8)).toShort()
    }

    // Reanalyzes only when the frame enters a new block; the analyzed block is the one before it.
    fun sample(frame: Long): FloatArray {
        val next = frame.coerceAtLeast(0) / 512
        if (next != block) {
            block = next
            for (index in samples.indices) {
                // Block 0 reads negative sources, which become silence. Frames past the end are
                // silent too unless a loop start is set.
                val source = next * 512 - 512 + index
                samples[index] = if (source >= 0 && (loopStart != null || source < frames)) left[OriginalBeatzTimeline.sourceFrame(source, frames, loopStart)].toInt() else 0
            }
            fft.analyze(samples)
        }
        return fft.reduce()
    }
}
