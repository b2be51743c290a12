/*
 * Builds a jump stage from per-stage tables and a JumpRandom. It places a full-width start
 * platform, stacks platforms upward at random gaps until row 200 is passed, then drops pickups on
 * free rows. The same seed and stage give the same layout, because the random draws happen in a
 * fixed order.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object JumpLayouts {
  fun generate(stage: Int, random: JumpRandom): JumpLayout {
    // Stages repeat every 25, so stage 26 uses table 0 and stage 0 uses table 24.
    val data = OriginalJumpStages.stages[Math.floorMod(stage - 1, 25)]
    val entities = mutableListOf(JumpEntity(0, 15f, 0, 30))
    var row = 0
    // Only the first four weights pick platform types. Their sum must be positive, or the first
    // call below finds no match and throws.
    val totalPlatformWeight = data.weights.take(4).sum()
    while (row < 200) {
      val choice = random.fraction() * totalPlatformWeight
      var sum = 0
      // Weighted pick: with weights 3 and 1, a choice of 3.5 passes the first bucket (sum 3) and
      // lands in type 1.
      val type = (0..3).first {
        sum += data.weights[it]
        choice < sum
      }
      row += data.gapMin + random.bounded(data.gapMax - data.gapMin + 1)
      val width = data.widthMin + random.bounded(data.widthMax - data.widthMin + 1)
      val left = -14f + width / 2f
      val span = 28f - width
      // Keeps the platform inside the 0..30 field; width 10 gives a centre in [6, 24).
      val x = (random.fraction().toDouble() * span + left).toFloat() + 15f
      val baseSpeed = when (type) {
        1 -> data.beltSpeed
        2 -> data.movingSpeed
        else -> 0f
      }
      // The low bit of a fresh draw sets the direction of the speed.
      entities += JumpEntity(type, x, row, width, if ((random.next() and 1u) != 0u) baseSpeed else -baseSpeed)
    }
    val goalRow = row
    // Pickups move at the last platform's speed.
    val pickupSpeed = entities.last().speed
    for (type in 5..7) repeat(data.weights[type]) {
      for (attempt in 0 until 100) {
        // Candidate rows lie in [8, goalRow - 8) and must be at least two rows from every entity
        // placed so far, pickups included. After 100 failed tries, that pickup is dropped.
        val candidate = 8 + random.bounded(goalRow - 16)
        if (entities.none { e -> abs(e.row - candidate) <= 1 }) {
          val x = (random.fraction().toDouble() * 28 - 14).toFloat() + 15f
          entities += JumpEntity(type, x, candidate, 2, pickupSpeed)
          break
        }
      }
    }
    // The goal sits one maximum gap past the last platform.
    return JumpLayout(entities, goalRow + data.gapMax)
  }
}
