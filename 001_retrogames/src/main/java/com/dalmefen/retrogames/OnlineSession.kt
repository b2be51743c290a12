/*
 * Contract for a timestamp-driven session with numbered seats, commands and per-seat JSON views.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.JsonObject

interface OnlineSession {
  fun advance(now: Long): Boolean
  fun command(seat: Int, body: JsonObject, now: Long)
  fun view(seat: Int, now: Long): JsonObject
  val deadline: Long
  val winner: Int
}
