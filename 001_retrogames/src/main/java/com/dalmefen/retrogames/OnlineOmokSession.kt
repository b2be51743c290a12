/*
 * Wraps an OmokBoard with a 30000 ms turn clock. `advance` passes turns while deadlines have
 * elapsed and nobody has won. `command` checks seat and placement, then restarts the clock. `view`
 * exposes the board.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OnlineOmokSession(strict: Boolean, started: Long) : OnlineSession {
    val board = OmokBoard(strict)
    override var deadline = started + 30000L; private set
    override val winner get() = board.winner
    override fun advance(now: Long): Boolean {
        var changed = false
        // This catches up on missed deadlines. For example, with the deadline at 30000 and now at
        // 65000, the turn is passed twice and the deadline becomes 90000.
        while (winner == 0 && now >= deadline) { board.passTurn(); deadline += 30000L; changed = true }
        return changed
    }
    override fun command(seat: Int, body: JsonObject, now: Long) {
        require(winner == 0 && seat == board.turn) { "Wait for your turn" }
        // A missing index defaults to -1. A rejected placement throws through require.
        require(board.place(body.num("index", -1))) { "Illegal stone placement" }
        deadline = now + 30000L
    }
    override fun view(seat: Int, now: Long) = buildJsonObject { put("cells", numbers(board.cells.asIterable())); put("turn", board.turn); put("last", board.last); put("moves", board.moves); put("strict", board.strict) }
}
