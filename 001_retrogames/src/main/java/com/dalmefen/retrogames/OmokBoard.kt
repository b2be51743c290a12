/*
 * Runs a 15-by-15 five-in-a-row board stored flat at y*15+x, where 0 is empty and 1 and 2 are
 * players. A winner of 3 means a draw. place checks isLegal, writes the stone and looks for a
 * line, then switches turn. In strict mode only an exact five wins, and a move making two open
 * threes is refused unless it also makes five. bestMove greedily scores empty cells near stones.
 * isLegal and score write trial stones into cells and clear them before returning.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

class OmokBoard(val strict: Boolean = true) {
    val cells = IntArray(225)
    var turn = 1; private set
    var winner = 0; private set
    var moves = 0; private set
    var last = -1; private set
    private val directions = listOf(1 to 0, 0 to 1, 1 to 1, 1 to -1)

    /**
     * Off-board squares return -1, so count's loop stops at every edge for any color.
     */
    fun at(x: Int, y: Int) = if (x in 0..14 && y in 0..14) cells[y * 15 + x] else -1

    private fun count(x: Int, y: Int, dx: Int, dy: Int, color: Int): Int {
        var result = 0
        var cx = x + dx
        var cy = y + dy
        while (at(cx, cy) == color) {
            result++
            cx += dx
            cy += dy
        }
        return result
    }

    /**
     * Adds the placed stone to both runs. For example, two stones on one side and one on the other
     * give 4.
     */
    private fun lineLength(x: Int, y: Int, dx: Int, dy: Int, color: Int) =
        1 + count(x, y, dx, dy, color) + count(x, y, -dx, -dy, color)

    fun isLegal(index: Int, player: Int = turn): Boolean {
        if (index !in cells.indices || cells[index] != 0 || winner != 0) return false
        if (!strict) return true

        // The stone is placed only for the test and cleared again before the final return, so
        // every early return must come before this line.
        cells[index] = player
        val x = index % 15
        val y = index / 15
        val exact = directions.any { (dx, dy) -> lineLength(x, y, dx, dy, player) == 5 }
        // For each direction, an empty cell within three steps is filled on trial. If the run
        // through (x, y) then has exactly length four with both ends empty, that direction counts
        // as one open three.
        val openThrees = directions.count { (dx, dy) ->
            (-3..3).any { offset ->
                val px = x + dx * offset
                val py = y + dy * offset
                if (at(px, py) != 0) return@any false
                cells[py * 15 + px] = player
                val before = count(x, y, -dx, -dy, player)
                val after = count(x, y, dx, dy, player)
                val length = before + after + 1
                val open = length == 4 &&
                    at(x - dx * (before + 1), y - dy * (before + 1)) == 0 &&
                    at(x + dx * (after + 1), y + dy * (after + 1)) == 0
                cells[py * 15 + px] = 0
                open
            }
        }
        cells[index] = 0
        // An exact five overrides the double-three ban.
        return exact || openThrees < 2
    }

    fun place(index: Int): Boolean {
        if (!isLegal(index)) return false
        cells[index] = turn
        last = index
        moves++
        val line = directions.any { (dx, dy) ->
            val length = lineLength(index % 15, index / 15, dx, dy, turn)
            if (strict) length == 5 else length >= 5
        }
        if (line) winner = turn
        // A full board with no line ends as a draw, coded 3.
        if (winner == 0 && moves == 225) winner = 3
        if (winner == 0) turn = 3 - turn
        return true
    }

    fun end(result: Int): Boolean {
        // Result uses the same codes as winner: 1 or 2 for a player, 3 for a draw.
        require(result in 1..3)
        if (winner != 0) return false
        winner = result
        return true
    }

    fun passTurn(): Boolean {
        if (winner != 0) return false
        turn = 3 - turn
        return true
    }

    fun bestMove(): Int {
        // An empty board opens at the centre, 7 * 15 + 7 = 112.
        if (cells.all { it == 0 }) return 112
        val moves = cells.indices.filter {
            cells[it] == 0 &&
                (-2..2).any { dx -> (-2..2).any { dy -> at(it % 15 + dx, it / 15 + dy) > 0 } } &&
                isLegal(it)
        }
        // Attack is weighted 1.15 against blocking, minus the Manhattan distance from centre. With
        // no candidates it falls back to the first legal cell, then to -1.
        return moves.maxByOrNull { score(it, turn) * 1.15 + score(it, 3 - turn) - abs(it % 15 - 7) - abs(it / 15 - 7) }
            ?: cells.indices.firstOrNull(::isLegal)
            ?: -1
    }

    private fun score(i: Int, color: Int): Int {
        cells[i] = color
        var total = 0
        for ((dx, dy) in directions) {
            val before = count(i % 15, i / 15, -dx, -dy, color)
            val after = count(i % 15, i / 15, dx, dy, color)
            val length = before + after + 1
            val open = (if (at(i % 15 - dx * (before + 1), i / 15 - dy * (before + 1)) == 0) 1 else 0) +
                (if (at(i % 15 + dx * (after + 1), i / 15 + dy * (after + 1)) == 0) 1 else 0)
            total += when {
                // Outside strict mode, overlines score as wins too.
                length == 5 || (!strict && length > 5) -> 100_000
                length == 4 && open == 2 -> 15_000
                length == 4 && open == 1 -> 2_500
                length == 3 && open == 2 -> 1_400
                length == 3 && open == 1 -> 100
                length == 2 && open == 2 -> 80
                else -> length * open
            }
        }
        cells[i] = 0
        return total
    }
}
