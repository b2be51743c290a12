/*
 * Runs a two-seat online card turf match. Each seat's deck is validated, shuffled with a seeded
 * Random and dealt a four-card hand. `command` checks a seat's placement or pass and locks that
 * seat. Once both seats lock, or `advance` finds the deadline has passed, `resolve` applies both
 * intents together, refills the hands and starts the next turn, with the winner decided after turn
 * 12. `view` builds a per-seat JSON snapshot that exposes only that seat's hand.
 */
package com.dalmefen.retrogames

import kotlin.random.Random

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class OnlineTableturfSession(
    stageIndex: Int,
    seed: Int,
    started: Long,
    decks: List<List<Int>>,
) : OnlineSession {
    val stage = OriginalTableturfBoards.stages[stageIndex]
    /**
     * Deck shuffles and redraws all draw from this single Random, so the same seed and the same
     * call order reproduce the same card order.
     */
    private val random = Random(seed)
    private val decks: List<MutableList<TurfCard>> = decks.map { ids ->
        require(TableturfDeckLibrary.valid(ids))
        ids.map { OriginalTableturfData.byNumber.getValue(it) }.shuffled(random).toMutableList()
    }
    /**
     * The hands are copies of each deck's first four cards, which is why `next` starts at 4.
     */
    private val hands = this.decks.map { it.take(4).toMutableList() }
    private val next = intArrayOf(4, 4)
    private val redrawn = booleanArrayOf(false, false)
    private var board = stage.initialBoard()
    private var owners = mapOf(stage.playerStart to 1, stage.opponentStart to 2)
    private var charged = emptySet<Int>()
    private var points = IntArray(3)
    private val locked = booleanArrayOf(false, false)
    /**
     * A null intent means that seat passed or never acted, and `resolve` receives it as null.
     */
    private val intents = arrayOfNulls<TurfPlacement>(2)
    private val slots = intArrayOf(-1, -1)
    var turn = 1
        private set
    override var winner = 0
        private set
    override var deadline = started + 45_000
        private set

    override fun advance(now: Long): Boolean {
        var changed = false
        // Each resolve moves the deadline 45 s past the previous deadline. With `now` =
        // started+100000, turns resolve at 45000 and 90000, then stop at 135000.
        while (winner == 0 && now >= deadline) {
            resolve(deadline)
            changed = true
        }
        return changed
    }

    override fun command(seat: Int, body: JsonObject, now: Long) {
        val p = seat - 1
        // Matching `turn` rejects commands that were aimed at a turn that has already resolved.
        require(p in 0..1 && winner == 0 && body.num("turn") == turn && !locked[p]) { "Turn is no longer available" }
        if (body["action"]?.jsonPrimitive?.content == "redraw") {
            require(turn == 1 && !redrawn[p]) { "Opening hand already accepted" }
            // A redraw reshuffles the whole deck and takes its first four cards, while `next`
            // stays at 4.
            decks[p].shuffle(random); hands[p].clear(); hands[p].addAll(decks[p].take(4)); redrawn[p] = true
            return
        }
        val slot = body.num("slot", -1)
        // The default of -1 is never a valid index, so an omitted slot is rejected.
        require(slot in hands[p].indices) { "Choose a card to play or discard" }
        // A pass still uses up the chosen slot's card but records no intent.
        if (!body.flag("pass")) {
            val card = hands[p][slot]
            val x = body.num("x", -100); val y = body.num("y", -100)
            val rotation = body.num("rotation"); val special = body.flag("special")
            require(TableturfLegality.legal(stage.width, stage.height, board, owners, points, card, x, y, rotation, seat, special)) { "Illegal card placement" }
            intents[p] = TurfPlacement(card, x, y, rotation, special)
        }
        slots[p] = slot; locked[p] = true
        if (locked.all { it }) resolve(now)
    }

    private fun resolve(now: Long) {
        val result = TableturfResolution.resolve(
            stage.width, stage.height, board, owners, charged, points,
            intents[0], intents[1],
        )
        board = result.board
        owners = result.specialOwners
        charged = result.charged
        points = result.points
        for (p in 0..1) {
            // A seat that never locked has slot -1, so its first card is discarded.
            val slot = if (slots[p] >= 0) slots[p] else 0
            hands[p].removeAt(slot)
            // The drawn card is inserted at the same slot to keep the hand's order. Once the deck
            // runs out, the hand shrinks.
            if (next[p] < decks[p].size) hands[p].add(slot, decks[p][next[p]++])
            intents[p] = null
            slots[p] = -1
            locked[p] = false
        }
        // 3 marks a draw
        if (turn == 12) winner = board.count { it == 1 }.let { seat1Cells -> val seat2Cells = board.count { it == 2 }; if (seat1Cells > seat2Cells) 1 else if (seat2Cells > seat1Cells) 2 else 3 }
        else { turn++; deadline = now + 45_000 }
    }

    override fun view(seat: Int, now: Long) = buildJsonObject {
        put("board", board.asIterable().numbers()); put("width", stage.width); put("height", stage.height)
        put("stage", stage.id); put("turn", turn); put("points", points.asIterable().numbers())
        // JSON object keys must be strings, so the integer keys are converted.
        put("specialOwners", JsonObject(owners.mapKeys { it.key.toString() }.mapValues { JsonPrimitive(it.value) }))
        put("charged", charged.numbers()); put("locked", locked.asIterable().flags())
        // This count assumes 15-card decks. For example, with next=5 it reports 10.
        put("remaining", next.map { 15 - it }.numbers())
        put("redrawn", redrawn[seat - 1])
        put("hand", JsonArray(hands[seat - 1].map { card -> buildJsonObject {
            put("number", card.number); put("name", card.name); put("special", card.special)
            put("cost", card.cost); put("texture", card.texture)
            put("cells", JsonArray(card.cells.map { cell -> listOf(cell.first, cell.second).numbers() }))
        } }))
    }
}
