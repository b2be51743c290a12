/*
 * Flattens the stage rows into one cell string, from which the start indices, playable count and
 * initial board are read.
 */
package com.dalmefen.retrogames

data class TableturfStage(
    val id: String,
    val name: String,
    val width: Int,
    val height: Int,
    val rows: List<String>,
) {
    val texture: String get() = "tableturf-stage-$id"
    val cells: String = rows.joinToString("")
    /**
     * Flat index into cells, or -1 when no row contains '1'.
     */
    val playerStart = cells.indexOf('1')
    val opponentStart = cells.indexOf('2')
    val playable = cells.count { it != 'x' }

    fun initialBoard(): IntArray =
        IntArray(cells.length) { index ->
            when (cells[index]) {
                '1' -> 1
                '2' -> 2
                'x' -> -1
                else -> 0
            }
        }
}
