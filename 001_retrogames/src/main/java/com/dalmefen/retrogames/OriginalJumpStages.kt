/*
 * A fixed, ordered table of 25 JumpStageData entries, each built from four ints, two floats and a
 * nine-element int list. It holds data only and has no logic of its own.
 */
package com.dalmefen.retrogames

object OriginalJumpStages {
    /**
     * In every entry, the first int of each of the two int pairs is never above the int after it,
     * and the same holds for the two floats. In the first entry these are 8 and 10, 10 and 12, and
     * 0.05f and 0.10f. Every nine-element list ends in 0. All but the last list start with a
     * non-zero value, and only the last has a non-zero fifth element.
     */
    val stages = listOf(
        JumpStageData(8, 10, 10, 12, 0.05f, 0.10f, listOf(1, 0, 0, 0, 0, 0, 0, 0, 0)),
        JumpStageData(11, 14, 8, 11, 0.05f, 0.10f, listOf(1, 0, 0, 0, 0, 0, 0, 0, 0)),
        JumpStageData(12, 16, 8, 11, 0.05f, 0.10f, listOf(1, 0, 0, 0, 0, 5, 0, 0, 0)),
        JumpStageData(11, 14, 10, 12, 0.05f, 0.10f, listOf(1, 0, 0, 2, 0, 1, 0, 0, 0)),
        JumpStageData(11, 14, 8, 11, 0.05f, 0.10f, listOf(1, 0, 0, 2, 0, 1, 0, 0, 0)),
        JumpStageData(11, 14, 10, 12, 0.05f, 0.10f, listOf(1, 0, 2, 0, 0, 1, 0, 0, 0)),
        JumpStageData(11, 14, 8, 11, 0.05f, 0.10f, listOf(1, 0, 2, 0, 0, 1, 0, 0, 0)),
        JumpStageData(12, 16, 8, 11, 0.05f, 0.10f, listOf(1, 0, 1, 1, 0, 0, 3, 0, 0)),
        JumpStageData(14, 18, 5, 8, 0.05f, 0.10f, listOf(1, 0, 1, 1, 0, 0, 5, 0, 0)),
        JumpStageData(12, 16, 5, 8, 0.05f, 0.10f, listOf(1, 0, 0, 0, 0, 0, 0, 3, 0)),
        JumpStageData(11, 14, 8, 11, 0.05f, 0.10f, listOf(1, 2, 0, 0, 0, 2, 0, 0, 0)),
        JumpStageData(11, 14, 10, 12, 0.10f, 0.10f, listOf(1, 2, 0, 0, 0, 2, 0, 0, 0)),
        JumpStageData(11, 14, 8, 11, 0.05f, 0.10f, listOf(1, 1, 1, 1, 0, 1, 1, 1, 0)),
        JumpStageData(11, 14, 8, 11, 0.05f, 0.20f, listOf(1, 4, 0, 1, 0, 1, 1, 1, 0)),
        JumpStageData(11, 14, 3, 5, 0.05f, 0.10f, listOf(4, 0, 1, 1, 0, 0, 0, 8, 0)),
        JumpStageData(14, 18, 3, 5, 0.05f, 0.10f, listOf(5, 0, 0, 0, 0, 8, 0, 1, 0)),
        JumpStageData(11, 14, 8, 11, 0.10f, 0.10f, listOf(1, 0, 4, 1, 0, 1, 1, 1, 0)),
        JumpStageData(12, 16, 8, 11, 0.10f, 0.20f, listOf(1, 4, 4, 0, 0, 1, 1, 0, 0)),
        JumpStageData(11, 14, 5, 8, 0.05f, 0.10f, listOf(1, 0, 0, 4, 0, 0, 0, 2, 0)),
        JumpStageData(12, 16, 3, 5, 0.10f, 0.20f, listOf(3, 1, 1, 1, 0, 0, 8, 0, 0)),
        JumpStageData(8, 10, 5, 8, 0.10f, 0.20f, listOf(1, 1, 1, 1, 0, 0, 1, 5, 0)),
        JumpStageData(12, 16, 5, 8, 0.10f, 0.20f, listOf(1, 1, 1, 1, 0, 0, 0, 0, 0)),
        JumpStageData(14, 18, 3, 5, 0.10f, 0.20f, listOf(1, 1, 1, 1, 0, 3, 3, 0, 0)),
        JumpStageData(14, 18, 8, 11, 0.20f, 0.30f, listOf(1, 4, 4, 0, 0, 1, 1, 1, 0)),
        JumpStageData(14, 18, 3, 5, 0.20f, 0.30f, listOf(0, 1, 1, 1, 1, 1, 1, 3, 0)),
    )
}
