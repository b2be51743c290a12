/*
 * Holds a card's shape as cell offsets shifted to a top-left origin. fromGrid builds it from an
 * 8×8 grid string, and rotated turns those offsets in quarter steps and shifts them back to the
 * origin.
 */
package com.dalmefen.retrogames

data class TurfCard(
    val name: String,
    val cells: List<Pair<Int, Int>>,
    val special: Int = -1,
    val cost: Int = 3,
    val number: Int = 0,
    val internalName: String = "",
    val sourceGrid: String = "",
) {
    val texture: String get() = "tableturf-card-$internalName"

    fun rotated(rotation: Int): List<Pair<Int, Int>> {
        var out = cells
        // Each step maps (x, y) to (-y, x); a rotation of -1 becomes 3 steps.
        repeat((rotation % 4 + 4) % 4) { out = out.map { (x, y) -> -y to x } }
        val left = out.minOf { it.first }
        val top = out.minOf { it.second }
        return out.map { (x, y) -> x - left to y - top }
    }

    companion object {
        fun fromGrid(number: Int, internalName: String, name: String, cost: Int, grid: String): TurfCard {
            require(grid.length == 64 && grid.all { it in ".#S" })
            val filled = grid.indices.filter { grid[it] != '.' }
            require(filled.isNotEmpty())
            val left = filled.minOf { it % 8 }
            val top = filled.minOf { it / 8 }
            val cells = filled.map { (it % 8 - left) to (it / 8 - top) }
            // special is the index in cells of the first 'S', or -1 when there is none.
            return TurfCard(name, cells, filled.indexOfFirst { grid[it] == 'S' }, cost, number, internalName, grid)
        }
    }
}
