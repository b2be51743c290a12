/*
 * Records a seeded run's inputs as JSON events stamped with the current frame count, and packages
 * them with a score in a snapshot. beforeStep must run once per simulated step: it advances the
 * frame count and, for JUMP, logs changes in x or held buttons. Crossing any limit on event count,
 * frames, non-finite values or snapshot size disables recording for good, after which snapshot
 * returns null.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OnlineRunRecorder(val gameId: GameId, val seed: Int) {
  private val events = mutableListOf<JsonArray>()
  private var frames = 0
  private var resultIndex = 0
  private var previousX: Float? = null
  private var previousMask = -1
  /**
   * Only FLAPPY and JUMP runs are recorded; other games start invalid.
   */
  private var valid = gameId in listOf(GameId.FLAPPY, GameId.JUMP)

  private fun event(kind: Int, vararg values: Number) {
    if (!valid) return
    if (values.any { !it.toDouble().isFinite() } || events.size >= 4_000) {
      valid = false
      return
    }
    events += JsonArray(listOf(JsonPrimitive(frames), JsonPrimitive(kind)) + values.map { JsonPrimitive(it) })
  }

  fun press(action: Action) = event(1, action.ordinal)
  fun release(action: Action) = event(2, action.ordinal)
  fun cancel() = event(3)
  fun tap(x: Float, y: Float) = event(4, x, y)
  fun tapViewport(x: Float, y: Float, width: Float, height: Float) =
    event(5, x, y, width, height)
  fun restartFlappy() = event(6)
  fun continueCheckpoint() = event(7)

  fun beforeStep(input: Input) {
    if (!valid) return
    if (frames >= 108_000 * 2) {
      valid = false
      return
    }
    if (gameId == GameId.JUMP) {
      val x = input.x
      if (!x.isFinite()) {
        valid = false
        return
      }
      // Bits 0 to 3 hold A, B, L and R, so A with R held gives 1 or 8 = 9.
      val mask = listOf(Action.A, Action.B, Action.L, Action.R).foldIndexed(0) { bit, value, action ->
        value or if (action in input.held) 1 shl bit else 0
      }
      // previousMask starts at -1, which no four-bit mask equals, so the first JUMP step always
      // logs an event.
      if (x != previousX || mask != previousMask) {
        event(0, x, mask)
        previousX = x
        previousMask = mask
      }
    }
    frames += 1
  }

  fun snapshot(score: Int): JsonObject? {
    // The index advances even when null is returned.
    val thisIndex = resultIndex++
    if (!valid) return null
    val value = buildJsonObject {
      put("version", "retrogames-replay-v1")
      put("game", gameId.id)
      put("seed", seed)
      put("frames", frames)
      put("resultIndex", thisIndex)
      put("score", score)
      put("events", JsonArray(events.toList()))
    }
    if (value.toString().length > 200_000) {
      valid = false
      return null
    }
    return value
  }
}
