/*
 * Turns per-tick drum bits into sounds and note judgments. poll reads edges to decide hits and
 * held only to set heldScale, then judges the nearest note by its type. After a one-sided hit on a
 * two-sided note, a short countdown lets the other side upgrade it. drumMask and touchMask map
 * actions onto the same bits.
 */
package com.dalmefen.retrogames

class OriginalBeatzInput {
    var heldScale = 1.0f; private set
    var pendingTicks = 0; private set
    var firstLeft = false; private set

    fun <N : Any> poll(
        mode: Int,
        edges: Int,
        held: Int,
        nearest: () -> N?,
        type: (N) -> Int,
        sound: (Int) -> Unit,
        judge: (N, Boolean) -> Unit,
        upgrade: () -> Unit,
    ) {
        if (mode <= 0) return
        // Only the first matching mask on each side counts, and its position picks the sound: in
        // mode 2, the second left mask gives sound 411 and the second right mask gives 416.
        val leftIndex = leftMasks.indexOfFirst { edges and it != 0 }
        val rightIndex = rightMasks.indexOfFirst { edges and it != 0 }
        heldScale = if ((leftMasks + rightMasks).any { held and it != 0 }) 1.5f else 1.0f
        if (leftIndex >= 0) sound(400 + (mode - 1) * 10 + leftIndex)
        if (rightIndex >= 0) sound(405 + (mode - 1) * 10 + rightIndex)
        // While a partial double hit is pending, the missing side can still upgrade it.
        if (pendingTicks > 0) {
            if (leftIndex >= 0 && !firstLeft || rightIndex >= 0 && firstLeft) upgrade()
            // The countdown only advances while mode is above 0, and no new note is judged until
            // it ends.
            pendingTicks--
            return
        }
        // nearest is queried before any press is checked; with no note or no press, nothing is
        // judged.
        val note = nearest() ?: run {
            return
        }
        if (leftIndex < 0 && rightIndex < 0) return
        when (type(note)) {
            // Type 0 is correct only with a left press and type 1 only with a right press; other
            // types are ignored.
            0 -> judge(note, leftIndex >= 0)
            1 -> judge(note, rightIndex >= 0)
            2 -> {
                val both = leftIndex >= 0 && rightIndex >= 0
                judge(note, both)
                if (!both) {
                    firstLeft = leftIndex >= 0
                    // A one-sided hit leaves three following polls in which the other side can
                    // call upgrade.
                    pendingTicks = 3
                }
            }
        }
    }

    companion object {
        val leftMasks = listOf(1 shl 17, 1 shl 18, 1 shl 16, 1 shl 19, 1 shl 13)
        val rightMasks = listOf(1 shl 1, 1 shl 4, 1 shl 3, 1 shl 0, 1 shl 14)

        fun drumMask(action: Action): Int = when (action) {
            Action.LEFT -> leftMasks[1]; Action.RIGHT -> leftMasks[3]; Action.DOWN -> leftMasks[0]; Action.UP -> leftMasks[2]; Action.L -> leftMasks[4]
            Action.A -> rightMasks[3]; Action.B -> rightMasks[0]; Action.X -> rightMasks[2]; Action.Y -> rightMasks[1]; Action.R -> rightMasks[4]
            else -> 0
        }

        fun touchMask(action: Action): Int = when (action) { Action.L, Action.A -> leftMasks[0]; Action.B, Action.R -> rightMasks[0]; else -> 0 }
    }
}
