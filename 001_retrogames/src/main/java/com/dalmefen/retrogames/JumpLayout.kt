/*
 * Pairs a stage's generated entities with its goal row.
 */
package com.dalmefen.retrogames

data class JumpLayout(
  val entities: List<JumpEntity>,
  val goalRow: Int,
)
