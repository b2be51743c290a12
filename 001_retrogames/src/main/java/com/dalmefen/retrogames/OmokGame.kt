/*
 * Runs a 15x15 two-player Omok match, against either a second local player or a computer opponent,
 * on top of an OmokBoard that holds the stones, the turn, the winner and the legality checks. The
 * game moves through phases: a ready room, play, an in-game action menu, draw and forfeit
 * confirmations, and a result screen. Key presses and taps both go through the same menu-selection
 * and placement paths, and update drives the per-turn clock and the delayed computer move.
 * Rendering reads the same phase, cursor and zoom state to draw the room, the full board or a 7x7
 * zoomed window.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil
import kotlin.math.roundToInt

class OmokGame(settings: Settings, seed: Int) : BaseGame(GameId.OMOK, settings, seed) {
    enum class Phase { ROOM, PLAY, ACTIONS, DRAW_CONFIRM, FORFEIT_CONFIRM, RESULT }
    enum class Request { RESTART, SCORES }
    /**
     * Cells are indexed row * 15 + column, so the starting cursor of 112 is row 7, column 7, the
     * centre intersection.
     */
    val board = OmokBoard(settings.strictOmok)
    var phase = Phase.ROOM; private set
    var cursor = 112; private set
    var zoomed = false; private set
    /**
     * Index 0 is Mushroom (player 1) and index 1 is Slime; with AI enabled Slime starts ready, so
     * only the human has to confirm.
     */
    val ready = booleanArrayOf(false, settings.ai)
    var menuFocus = 0; private set
    var remaining = 30f; private set
    private var request: Request? = null
    /**
     * Left column and top row of the 7x7 zoom window; toggleZoom and keepCursorVisible keep each
     * within 0..8.
     */
    private var zoomX = 4
    private var zoomY = 4
    private var aiDelay = .6f
    private var pieceSeconds = 0.0
    private var animateWin = false
    init { status = "Ready in the game room"; feedback = 101 }
    /**
     * Pieces animate while the game is running, and after a win only if it came from a move during
     * PLAY; a draw or forfeit freezes every piece at frame 0.
     */
    fun pieceFrame(index: Int) =
        if (board.winner == 0 || animateWin) OmokPresentation.pieceFrame(
            pieceSeconds, index, board.last, board.cells.getOrElse(index) { 0 }, board.winner
        ) else 0
    val usesMenuTouch: Boolean get() = phase != Phase.PLAY
    /**
     * Returns the pending request and clears it, so each restart or scores choice is read only
     * once.
     */
    fun consumeRequest(): Request? = request.also { request = null }

    /**
     * Slides the 7-wide window just far enough to contain the cursor; for example, cursor column
     * 12 with zoomX 4 moves zoomX to 6. It also runs while unzoomed, so the window already follows
     * the cursor when zoom is switched on.
     */
    private fun keepCursorVisible() {
        if (cursor % 15 < zoomX) zoomX = cursor % 15
        if (cursor % 15 > zoomX + 6) zoomX = cursor % 15 - 6
        if (cursor / 15 < zoomY) zoomY = cursor / 15
        if (cursor / 15 > zoomY + 6) zoomY = cursor / 15 - 6
    }

    private fun refresh() { status =
        when (board.winner) { 1 -> "Mushroom wins!"; 2 -> "Slime wins!"; 3 -> "Draw"; else -> if (board.turn == 1) "Mushroom's turn" else "Slime's turn" }
    }

    /**
     * Human input is ignored outside PLAY, after the game ends, and during the computer's turn.
     */
    private fun place() {
        if (phase != Phase.PLAY || over || (settings.ai && board.turn == 2)) return
        val player = board.turn
        if (board.place(cursor)) {
            feedback = if (player == 1) 103 else 104
            remaining = 30f; aiDelay = .6f; refresh(); finish()
        } else {
            // Any rejection on an empty cell is reported as a double-three violation.
            status = if (board.cells[cursor] != 0) "That intersection is occupied" else "Double-three is forbidden"
            feedback = 3
        }
    }

    private fun finish() {
        if (board.winner == 0) return
        // animateWin stays false when the board was ended from a confirmation menu, because the
        // phase is not PLAY at that point.
        animateWin = phase == Phase.PLAY && board.winner in 1..2
        over = true; phase = Phase.RESULT; menuFocus = 0
        // Score rewards quick Mushroom wins: a win after 20 moves scores 10,000 - 200 = 9,800, a
        // draw scores 1,000, and a Slime win scores 0.
        score = if (board.winner == 1) 10_000 - board.moves * 10 else if (board.winner == 3) 1_000 else 0
        feedback = when (board.winner) { 1 -> 105; 2 -> 106; else -> 107 }
        refresh()
    }

    fun openActions() { if (phase == Phase.PLAY) { phase = Phase.ACTIONS; menuFocus = 0 } }

    override fun update(dt: Float, input: Input) {
        // A negative dt is clamped so the clocks never run backwards.
        val step = dt.coerceAtLeast(0f)
        if (phase == Phase.PLAY || phase == Phase.RESULT) pieceSeconds += step
        // The turn clock and the AI wait only in PLAY, so opening any menu pauses them.
        if (phase != Phase.PLAY || over) return
        elapsed = elapsed + step; remaining -= step
        // When the 30-second clock runs out the turn passes to the other side without a stone, and
        // no win check is needed.
        if (remaining <= 0f) { board.passTurn(); remaining = 30f; aiDelay = .6f; refresh(); return }
        if (settings.ai && board.turn == 2) {
            aiDelay -= step
            if (aiDelay <= 0f) {
                val move = board.bestMove()
                if (move >= 0 && board.place(move)) { feedback = 104; remaining = 30f }
                // The delay and clock display are reset even if no move was found or placement
                // failed; finish does nothing unless the board reports a winner.
                aiDelay = .6f; refresh(); finish()
            }
        }
    }

    /**
     * With AI, Slime's ready button (index 1) is skipped.
     */
    private fun roomChoices() = if (settings.ai) listOf(0, 2) else listOf(0, 1, 2)
    private fun moveMenu(delta: Int) {
        val choices = when {
            phase == Phase.ROOM -> roomChoices()
            phase == Phase.ACTIONS -> listOf(0, 1, 2)
            else -> listOf(0, 1)
        }
        // Cycles through the allowed values with wraparound; an unknown focus counts as the first
        // entry. With choices [0, 2], focus 2 and delta +1 gives (1 + 1 + 2) % 2 = 0, so focus
        // returns to 0.
        menuFocus = choices[(choices.indexOf(menuFocus).coerceAtLeast(0) + delta + choices.size) % choices.size]
    }
    private fun selectMenu() {
        when (phase) {
            Phase.ROOM -> if (menuFocus < 2) {
                ready[menuFocus] = !ready[menuFocus]; feedback = 102
                // After readying, focus jumps to Start when everyone is ready, otherwise to the
                // other player's button.
                if (ready[menuFocus]) menuFocus = if (ready.all { it }) 2 else 1 - menuFocus
            } else if (ready.all { it }) {
                phase = Phase.PLAY; remaining = 30f; feedback = 101; refresh()
            } else { status = "Both players must be ready"; feedback = 3 }
            Phase.ACTIONS -> when (menuFocus) {
                0 -> { phase = Phase.PLAY; refresh() }
                1 -> { phase = Phase.DRAW_CONFIRM; menuFocus = 0 }
                2 -> { phase = Phase.FORFEIT_CONFIRM; menuFocus = 0 }
            }
            Phase.DRAW_CONFIRM -> if (menuFocus == 1) { board.end(3); finish() } else { phase = Phase.PLAY; refresh() }
            // With AI the human always loses a forfeit; otherwise the player to move gives up, so
            // on turn 1 the winner is 3 - 1 = 2.
            Phase.FORFEIT_CONFIRM -> if (menuFocus == 1) { board.end(if (settings.ai) 2 else 3 - board.turn); finish() } else { phase = Phase.PLAY; refresh() }
            Phase.RESULT -> request = if (menuFocus == 0) Request.RESTART else Request.SCORES
            Phase.PLAY -> Unit
        }
    }

    override fun press(action: Action) {
        if (phase != Phase.PLAY) {
            when (action) {
                Action.LEFT, Action.UP -> moveMenu(-1)
                Action.RIGHT, Action.DOWN -> moveMenu(1)
                Action.A -> selectMenu()
                // B returns to the board from the action and confirmation menus, is ignored on the
                // result screen, and in the room switches zoom.
                Action.B -> if (phase == Phase.ROOM) toggleZoom() else if (phase != Phase.RESULT) { phase = Phase.PLAY; refresh() }
                else -> Unit
            }
            return
        }
        when (action) {
            // Horizontal moves wrap within the same row; column 0 moving left gives (0 + 14) % 15
            // = 14.
            Action.LEFT -> cursor = cursor / 15 * 15 + (cursor % 15 + 14) % 15
            // Adding 210 modulo 225 moves up one row and wraps from the top row to the bottom, so
            // cursor 3 becomes 213.
            Action.UP -> cursor = (cursor + 210) % 225
            Action.RIGHT -> cursor = cursor / 15 * 15 + (cursor % 15 + 1) % 15
            Action.DOWN -> cursor = (cursor + 15) % 225
            Action.A -> place(); Action.B -> toggleZoom(); Action.X -> openActions(); else -> Unit
        }
        keepCursorVisible()
    }
    private fun toggleZoom() {
        zoomed = !zoomed
        // Centres the window on the cursor where possible: column 1 gives 0 and column 14 gives
        // 11, clamped to 8.
        zoomX = (cursor % 15 - 3).coerceIn(0, 8); zoomY = (cursor / 15 - 3).coerceIn(0, 8)
    }

    /**
     * Maps a tap on a rectangular view into the 360-unit square drawn centred in it. On a
     * 1080x1920 view the square is 1080 wide and starts 420 down, so scaling is 360 / 1080.
     */
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        val side = minOf(width, height); if (side <= 0) return
        tap((x - (width - side) / 2) * 360 / side, (y - (height - side) / 2) * 360 / side)
    }
    override fun tap(x: Float, y: Float) {
        if (x < 0f || y < 0f || x > 360f || y > 360f) return
        if (phase != Phase.PLAY) {
            when (phase) {
                Phase.ROOM -> when {
                    y in 159f..211f && x in 60f..176f -> { menuFocus = 0; selectMenu() }
                    y in 159f..211f && x in 184f..300f && !settings.ai -> { menuFocus = 1; selectMenu() }
                    y in 259f..310f && x in 113f..247f -> { menuFocus = 2; selectMenu() }
                }
                // Each option row is 58 units tall from y 105, so y 200 gives (200 - 105) / 58 =
                // 1, the draw option.
                Phase.ACTIONS -> if (x in 90f..270f && y in 105f..278f) { menuFocus = ((y - 105) / 58).toInt().coerceIn(0, 2); selectMenu() }
                Phase.DRAW_CONFIRM, Phase.FORFEIT_CONFIRM -> if (y in 228f..284f) when {
                    x in 60f..172f -> { menuFocus = 0; selectMenu() }
                    x in 188f..300f -> { menuFocus = 1; selectMenu() }
                }
                Phase.RESULT -> if (y in 229f..289f) when {
                    x in 55f..173f -> { menuFocus = 0; selectMenu() }
                    x in 187f..305f -> { menuFocus = 1; selectMenu() }
                }
                else -> Unit
            }
            return
        }
        val step = if (zoomed) 50f else 22.5f
        val start = if (zoomed) 30f else 22.5f
        // Rounds to the nearest intersection: unzoomed, x 100 gives (100 - 22.5) / 22.5 ≈ 3.44,
        // column 3.
        val gridX = ((x - start) / step).roundToInt()
        val gridY = ((y - start) / step).roundToInt()
        val range = if (zoomed) 0..6 else 0..14
        if (gridX !in range || gridY !in range) return
        val ax = gridX + if (zoomed) zoomX else 0
        val ay = gridY + if (zoomed) zoomY else 0
        val index = ay * 15 + ax
        // A first tap moves the cursor and a second tap on the same intersection places the stone.
        if (index == cursor) place() else cursor = index
        keepCursorVisible()
    }

    override fun render(p: Painter) {
        if (phase == Phase.ROOM) return renderRoom(p)
        renderBoard(p)
        if (!over) {
            // The clock shows whole seconds rounded up, so 29.2 remaining displays as 30s.
            p.rect(164f, 346f, 32f, 14f, -525315); p.text("${ceil(remaining).toInt()}s", 180f, 358f, 12f, -14660250, true)
        }
        if (phase != Phase.PLAY) renderMenu(p)
    }

    private fun renderRoom(p: Painter) {
        OmokPresentation.panel(
            p, "SLIME & MUSHROOM",
            if (settings.ai) "Local computer opponent" else "Two players on this device"
        )
        for (player in 1..2) {
            val x = if (player == 1) 118f else 242f
            OmokPresentation.piece(p, player, x, 125f, 2f)
            p.text(if (player == 1) "Mushroom" else "Slime", x, 156f, 13f, -13214608, true)
            p.image(if (ready[player - 1]) "omok-readyOn" else "omok-readyOff", x - 5.5f, 166f, 11f, 11f)
            OmokPresentation.button(
                p, "btReady", x - 44, 184f, 88f,
                menuFocus == player - 1, player == 1 || !settings.ai
            )
        }
        OmokPresentation.button(p, "btStart", 122f, 270f, 116f, menuFocus == 2, ready.all { it })
    }

    private fun textButton(p: Painter, text: String, x: Float, y: Float, width: Float, selected: Boolean) {
        // The outer rectangle, 2 units larger on every side, forms a border whose colour marks the
        // selected button.
        p.rect(x - 2, y - 2, width + 4, 39f, if (selected) -1858262 else -9332304, 3f)
        p.rect(x, y, width, 35f, -2626313, 2f)
        p.text(text, x + width / 2, y + 23, 14f, -14660250, true)
    }

    private fun renderMenu(p: Painter) {
        p.rect(29f, 64f, 302f, 246f, -285737987, 8f)
        when (phase) {
            Phase.ACTIONS -> {
                p.text("Game options", 180f, 93f, 18f, -14660250, true)
                textButton(p, "Return to board", 100f, 115f, 160f, menuFocus == 0)
                // The draw button is disabled and the forfeit button enabled purely from the focus
                // flag, with no separate enabled argument.
                OmokPresentation.button(p, "btDraw", 138f, 169f, 84f, menuFocus == 1)
                OmokPresentation.button(p, "btAbsten", 138f, 227f, 84f, menuFocus == 2)
            }
            Phase.DRAW_CONFIRM, Phase.FORFEIT_CONFIRM -> {
                val draw = phase == Phase.DRAW_CONFIRM
                p.text(if (draw) "Request a draw?" else "Give up this game?", 180f, 127f, 18f, -14660250, true)
                p.text(
                    if (draw) "Both players must agree." else "The other player will win.", 180f, 166f, 13f,
                    -13214608, true
                )
                textButton(p, "Cancel", 66f, 242f, 100f, menuFocus == 0)
                textButton(p, if (draw) "Agree" else "Give up", 194f, 242f, 100f, menuFocus == 1)
            }
            Phase.RESULT -> {
                p.image(
                    when (board.winner) { 1 -> "omok-win"; 2 -> "omok-lose"; else -> "omok-draw" },
                    57f, 89f, 246f, 115f
                )
                p.text(status, 180f, 221f, 15f, -13214608, true)
                textButton(p, "New game", 63f, 249f, 102f, menuFocus == 0)
                textButton(p, "Records", 195f, 249f, 102f, menuFocus == 1)
            }
            else -> Unit
        }
    }

    private fun renderBoard(p: Painter) {
        p.image("omok-board", 0f, 0f, 360f, 360f)
        if (zoomed) {
            // The source region moves 24 units per column or row of zoom offset and spans 172.8
            // units, scaled to fill the 360-unit view.
            p.imageRegion(
                "omok-board", 0f, 0f, 360f, 360f,
                9.6f + zoomX * 24, 9.6f + zoomY * 24, 172.8f, 172.8f
            )
            for (y in 0..6) for (x in 0..6) {
                val v = board.at(x + zoomX, y + zoomY)
                // Piece scale 2.0833333 equals 50 / 24, matching the 50-unit zoomed spacing, just
                // as .9375 equals 22.5 / 24 for the full board.
                if (v > 0) OmokPresentation.piece(
                    p, v, 30 + x * 50f, 30 + y * 50f, 2.0833333f, pieceFrame((y + zoomY) * 15 + x + zoomX)
                )
            }
            val x = 30 + (cursor % 15 - zoomX) * 50f; val y = 30 + (cursor / 15 - zoomY) * 50f
            // Zoomed, the cursor is marked only by bars above and below the intersection.
            p.line(x - 22, y - 23, x + 22, y - 23, 0xFF3D6752.toInt(), 3f)
            p.line(x - 22, y + 23, x + 22, y + 23, 0xFF3D6752.toInt(), 3f)
            return
        }
        board.cells.forEachIndexed { i, v ->
            if (v != 0) OmokPresentation.piece(
                p, v, 22.5f + i % 15 * 22.5f, 22.5f + i / 15 * 22.5f, .9375f, pieceFrame(i)
            )
        }
        // The last-move dot sits 10 units below its intersection rather than on it.
        if (board.last >= 0) p.circle(22.5f + board.last % 15 * 22.5f, 32.5f + board.last / 15 * 22.5f, 2.3f, 0xFFFF7FA7.toInt())
        val x = 22.5f + cursor % 15 * 22.5f; val y = 22.5f + cursor / 15 * 22.5f
        // The four segments form a square outline around the cursor intersection, with the corners
        // left open.
        p.line(x - 10, y - 12, x + 10, y - 12, 0xFF3D6752.toInt(), 2f); p.line(x - 12, y - 10, x - 12, y + 10, 0xFF3D6752.toInt(), 2f)
        p.line(x - 10, y + 12, x + 10, y + 12, 0xFF3D6752.toInt(), 2f); p.line(x + 12, y - 10, x + 12, y + 10, 0xFF3D6752.toInt(), 2f)
    }
}
