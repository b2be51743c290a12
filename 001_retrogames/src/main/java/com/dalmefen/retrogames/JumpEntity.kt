/*
 * Holds one placed object of a jump stage: its type, horizontal centre, row, width and signed
 * speed.
 */
package com.dalmefen.retrogames

data class JumpEntity(
  val type: Int,
  val x: Float,
  val row: Int,
  val width: Int,
  val speed: Float = 0f,
)
