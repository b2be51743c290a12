package com.dalmefen.retrogames.desktop

import com.dalmefen.retrogames.TableturfMusicTrack
import javax.sound.sampled.Clip

/** Configures and starts Java Sound clips for music tracks, looping from the track's loop start when it has one. */
internal object ClipMusicPlayback {
    fun configure(clip: Clip, track: TableturfMusicTrack) {
        // Negative loopStartFrame means no loop. Otherwise the loop runs to the last frame.
        if (track.loopStartFrame >= 0) clip.setLoopPoints(track.loopStartFrame, track.frames - 1)
    }

    fun play(clip: Clip, track: TableturfMusicTrack) {
        // A running clip is left alone, never restarted.
        if (clip.isRunning) return
        // A looping track loops forever. A one-shot track starts only while its position is before
        // the end, so a finished track is not replayed.
        if (track.loopStartFrame >= 0) clip.loop(Clip.LOOP_CONTINUOUSLY)
        else if (clip.longFramePosition < track.frames) clip.start()
    }
}
