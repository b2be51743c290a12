package com.dalmefen.retrogames

/** Describes a looping Tableturf music asset. */
data class TableturfMusicTrack(
    val asset: String,
    val sampleRate: Int,
    val frames: Int,
    val loopStartFrame: Int,
)
