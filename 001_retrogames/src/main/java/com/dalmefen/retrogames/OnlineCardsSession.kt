/*
 * Runs a memory card game for online seats on top of CardsGame, driven by wall-clock milliseconds.
 * Construction moves the game straight into its preview phase. advance replays the elapsed time in
 * small steps. command turns a seat's card index into a tap. view reports the state with every
 * unrevealed card shown as -1.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class OnlineCardsSession(cardCount: Int, seed: Int, started: Long) : OnlineSession {
    private var clock = started
    val game: CardsGame
    private val input = Input()

    init {
        // Only 12, 20 and 30 are accepted. The card count's position in that list becomes the
        // stored cardSize setting, so 20 stores 1.
        require(cardCount in listOf(12, 20, 30))
        val storage = MemoryStorage()
        storage.write("settings.ai", "0")
        storage.write("settings.cardSize", listOf(12, 20, 30).indexOf(cardCount).toString())
        game = CardsGame(Settings(storage), seed)
        // Three A presses take the game from its opening screens into PREVIEW. The check stops
        // construction if they land anywhere else.
        repeat(3) { game.press(Action.A) }
        check(game.phase == CardsGame.Phase.PREVIEW)
    }

    // 3 marks a draw
    override val winner get() = if (!game.over) 0 else if (game.winner == 0) 3 else game.winner
    /**
     * Gives the time when the current timer runs out: preview time left during PREVIEW, otherwise
     * game.remaining. The value is floored at 0, converted to milliseconds and added to the time
     * of the last advance.
     */
    override val deadline get() =
        clock + (if (game.phase == CardsGame.Phase.PREVIEW) game.previewDuration - game.previewElapsed else game.remaining)
            .coerceAtLeast(0f).times(1000).toLong()

    /**
     * Covers the fields that view exposes, so advance can report whether anything a client sees
     * has changed.
     */
    private fun signature() = "${game.phase}:${game.turn}:${game.visible}:${game.matched.toList()}:${game.points.toList()}:${game.over}"

    override fun advance(now: Long): Boolean {
        val before = signature()
        // Time running backwards counts as zero. Updates stop once the game is over, and 120 ms
        // runs as steps of 50, 50 and 20.
        var elapsed = (now - clock).coerceAtLeast(0)
        while (elapsed > 0 && !game.over) {
            val step = minOf(elapsed, 50L)
            game.update(step / 1000f, input)
            elapsed -= step
        }
        clock = now
        return signature() != before
    }

    override fun command(seat: Int, body: JsonObject, now: Long) {
        // Seats are numbered from 1 while game.turn counts from 0. Picks are refused while a
        // flipped pair is still resolving.
        require(winner == 0 && game.phase == CardsGame.Phase.PLAY && seat == game.turn + 1 && !game.resolvingPair) { "Wait for your turn" }
        val index = body.num("index", -1)
        require(index in game.cards.indices && !game.matched[index] && index !in game.visible) { "Card is unavailable" }
        // The index is sent to the game as a tap at the centre of that card's rectangle.
        val rect = OriginalCardsPresentation.geometry(game.columns, game.rows)[index]
        game.tap(rect.x + rect.width / 2, rect.y + rect.height / 2)
    }

    override fun view(seat: Int, now: Long) = buildJsonObject {
        val previewing = game.phase == CardsGame.Phase.PREVIEW
        // During the preview, a card's value is sent only on the opening-animation frames where
        // its face is showing.
        val public = game.cards.indices.map { index ->
            if (game.matched[index] || index in game.visible ||
                previewing && OriginalCardsOpening.frame(game.previewElapsed, index).face
            ) game.cards[index] else -1
        }
        put("cards", numbers(public))
        put("matched", flags(game.matched.asIterable()))
        put("visible", numbers(game.visible)); put("points", numbers(game.points.asIterable()))
        put("turn", game.turn + 1); put("columns", game.columns); put("rows", game.rows)
        put("preview", previewing); put("resolving", game.resolvingPair)
        put("previewElapsed", game.previewElapsed); put("previewDuration", game.previewDuration)
    }
}
