/*
 * Lowers a clip's gain or volume in small steps over a span set in 60-per-second frames, then
 * stops the clip. A map holds at most one pending fade per clip: its Swing timer and a closure
 * that puts back the starting level. A new fade, cancel or stopAll stops the timer and runs that
 * closure.
 */
package com.dalmefen.retrogames.desktop

import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import javax.swing.Timer
import kotlin.math.log10
import kotlin.ranges.coerceIn

/**
 * Fades a Java Sound clip out over a number of frames before stopping it, restoring its original
 * volume once the fade ends or is cancelled.
 */
internal class ClipEffectRelease {
    private data class Release(val timer: Timer, val restore: () -> Unit)
    private val releases = mutableMapOf<Clip, Release>()

    /**
     * A clip with no pending fade is ignored.
     */
    fun cancel(clip: Clip) {
        releases.remove(clip)?.also { release ->
            release.timer.stop()
            release.restore()
        }
    }

    fun stopAll() {
        // The keys are copied because cancel removes entries from the map being walked.
        releases.keys.toList().forEach { clip ->
            cancel(clip)
            clip.stop()
        }
    }

    fun release(clip: Clip, frames: Int) {
        cancel(clip)
        if (frames <= 0) {
            clip.stop()
            return
        }
        // Master gain in decibels is preferred; volume is used only without it, and with neither
        // the fade just waits, then stops the clip.
        val gain = if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN))
            clip.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl else null
        val volume = if (gain == null && clip.isControlSupported(FloatControl.Type.VOLUME))
            clip.getControl(FloatControl.Type.VOLUME) as FloatControl else null
        val original = gain?.value ?: volume?.value ?: 1f
        val started = System.nanoTime()
        // At 60 frames per second, 30 frames give half a second, expressed here in nanoseconds.
        val duration = frames * 1_000_000_000.0 / 60.0
        val timer = Timer(8, null)
        val restore = {
            if (clip.isOpen) {
                gain?.value = original
                volume?.value = original
            }
        }
        // The entry exists before the timer starts, so the listener's own cancel finds and removes
        // it.
        releases[clip] = Release(timer, restore)
        timer.addActionListener {
            // fraction falls from 1 to 0 with elapsed wall-clock time, not with the number of
            // timer ticks.
            val fraction = (1.0 - (System.nanoTime() - started) / duration).coerceIn(0.0, 1.0).toFloat()
            if (fraction <= 0f || !clip.isOpen) {
                cancel(clip)
                clip.stop()
            } else {
                // Gain changes by 20*log10(fraction) dB, so halfway is about 6 dB below the start;
                // clamping keeps the value in range as log10 drops steeply near zero.
                gain?.let { control ->
                    control.value = (original + 20f * log10(fraction.toDouble()).toFloat())
                        .coerceIn(control.minimum, control.maximum)
                }
                volume?.let { control ->
                    control.value = (original * fraction).coerceIn(control.minimum, control.maximum)
                }
            }
        }
        timer.start()
    }
}
