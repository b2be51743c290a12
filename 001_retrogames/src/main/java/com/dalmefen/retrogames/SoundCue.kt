package com.dalmefen.retrogames

/** A single sound request, expressed in platform-free terms.
 *  - [rate] must be finite and within 0.5..2.0.
 *  - A cue cannot both [loop] and [stop].
 *  - [fadeFrames] is within 0..60 and may only be non-zero for a [stop] cue.
 *  - [loopStartSeconds] is finite, non-negative, and may only be non-zero for a [loop] cue.
 *  - [exclusive] is only allowed on a cue that neither loops nor stops. */
data class SoundCue(
  val effect: Int,
  val rate: Float = 1f,
  val loop: Boolean = false,
  val stop: Boolean = false,
  val fadeFrames: Int = 0,
  val loopStartSeconds: Double = 0.0,
  val exclusive: Boolean = false,
) {
  /**
   * Leaves fades, loop offset and exclusivity at their defaults.
   */
  constructor(effect: Int, rate: Float, loop: Boolean, stop: Boolean) :
      this(effect, rate, loop, stop, 0)

  constructor(effect: Int, rate: Float, loop: Boolean, stop: Boolean, fadeFrames: Int) :
      this(effect, rate, loop, stop, fadeFrames, 0.0, false)

  /**
   * Any violation throws IllegalArgumentException at construction, including through copy().
   */
  init {
    require(rate.isFinite() && rate in 0.5f..2.0f)
    require(!(loop && stop))
    // Fading only applies when stopping: stop with fadeFrames 30 passes, loop with 30 throws.
    require(fadeFrames in 0..60 && (stop || fadeFrames == 0))
    require(loopStartSeconds.isFinite() && loopStartSeconds >= 0 &&
        (loop || loopStartSeconds == 0.0))
    require(!(exclusive && (loop || stop)))
  }
}
