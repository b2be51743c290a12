/*
 * Resolves one simultaneous turn on a row-major board, working on copies of the inputs and
 * returning the new grid, special owners, fired specials and point totals. Passes and special
 * costs adjust points first, then both placements are painted and overlaps settled. Next each
 * card's special cell is recorded, and any unfired special fully enclosed by nonzero cells earns
 * its owner a point.
 */
package com.dalmefen.retrogames

object TableturfResolution {
    fun resolve(
        width: Int,
        height: Int,
        board: IntArray,
        specialOwners: Map<Int, Int>,
        charged: Set<Int>,
        points: IntArray,
        player: TurfPlacement?,
        opponent: TurfPlacement?
    ): TurfResolution {
        // Points are indexed by owner 1 and 2, so at least three slots are needed.
        require(width > 0 && height > 0 && board.size == width * height && points.size >= 3)
        val grid = board.copyOf()
        val specials = specialOwners.toMutableMap()
        val fired = charged.toMutableSet()
        val nextPoints = points.copyOf()

        fun indices(move: TurfPlacement?): List<Int> = move?.card?.rotated(move.rotation).orEmpty().map { (dx, dy) ->
            val x = move!!.x + dx
            val y = move.y + dy
            require(x in 0 until width && y in 0 until height)
            y * width + x
        }

        val playerIndices = indices(player)
        val opponentIndices = indices(opponent)
        listOf(player, opponent).forEachIndexed { i, move ->
            val owner = i + 1
            // A null move is a pass and gains one point; a special move must afford its cost.
            if (move == null) nextPoints[owner] += 1
            else if (move.special) {
                require(nextPoints[owner] >= move.card.cost)
                nextPoints[owner] -= move.card.cost
            }
        }
        // Opponent is painted first so player ink covers it; overlaps are then reassigned below.
        opponentIndices.forEach { grid[it] = 2 }
        playerIndices.forEach { grid[it] = 1 }
        if (player != null && opponent != null) {
            // Example: both normal, player 3 cells against 5 gives owner 1; equal sizes and equal
            // special flags give 3.
            val winner = when {
                player.special != opponent.special -> if (player.special) 1 else 2
                player.card.cells.size < opponent.card.cells.size -> 1
                player.card.cells.size > opponent.card.cells.size -> 2
                else -> 3
            }
            playerIndices.intersect(opponentIndices.toSet()).forEach { grid[it] = winner }
        }
        listOf(player to playerIndices, opponent to opponentIndices).forEachIndexed { i, (move, positions) ->
            val owner = i + 1
            if (move != null && move.card.special >= 0) {
                // The special index points into the rotated cell list, whose order matches
                // positions.
                val index = positions[move.card.special]
                // The special is kept only if that cell still belongs to its owner after overlaps.
                if (grid[index] == owner) specials[index] = owner
            }
        }

        specials.forEach { (index, owner) ->
            if (index in fired) return@forEach
            // Off-board neighbours count as filled, so a corner special needs only its on-board
            // neighbours inked.
            val surrounded = (-1..1).all { dx -> (-1..1).all { dy ->
                val x = index % width + dx
                val y = index / width + dy
                x !in 0 until width || y !in 0 until height || grid[y * width + x] != 0
            } }
            if (surrounded) {
                fired += index
                nextPoints[owner] += 1
            }
        }
        return TurfResolution(grid, specials.toMap(), fired.toSet(), nextPoints)
    }
}
