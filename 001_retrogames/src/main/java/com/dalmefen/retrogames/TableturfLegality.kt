package com.dalmefen.retrogames

/** Checks normal and special Tableturf placements. */
object TableturfLegality {
    /**
     * Every covered cell must lie on the board. A normal placement covers only
     * empty cells and must touch one of the player's cells, diagonals included.
     * A special placement costs points, may not cover special cells or cells
     * marked 3 or below 0, and must touch one of the player's special cells,
     * diagonals included.
     */
    fun legal(
        width: Int, height: Int, board: IntArray, specialCells: Map<Int, Int>,
        points: IntArray, card: TurfCard, x: Int, y: Int, rotation: Int, player: Int,
        attack: Boolean = false
    ): Boolean {
        if (player !in 1..2 || rotation !in 0..3) return false
        val cells = card.rotated(rotation).map { (dx, dy) -> x + dx to y + dy }
        fun inside(px: Int, py: Int) = px in 0 until width && py in 0 until height
        if (cells.any { (px, py) -> !inside(px, py) }) return false
        // Points are indexed by player number, so entries 1 and 2 are read.
        if (attack && points[player] < card.cost) return false
        if (cells.any { (px, py) ->
                val index = py * width + px
                if (attack) index in specialCells || board[index] == 3 || board[index] < 0
                else board[index] != 0
            }) return false
        // A covered cell never counts as its own neighbour, because the checks above already rule
        // out it holding the player's value.
        return cells.any { (px, py) ->
            (-1..1).any { dx -> (-1..1).any { dy ->
                val nx = px + dx; val ny = py + dy
                inside(nx, ny) && if (attack) specialCells[ny * width + nx] == player
                                  else board[ny * width + nx] == player
            } }
        }
    }
}
