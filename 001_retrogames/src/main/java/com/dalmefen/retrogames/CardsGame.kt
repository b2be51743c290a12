/*
 * Runs a two-player memory match game on a 360-by-360 logical board, with the host on turn 0 and
 * either a local guest or the computer on turn 1. Input from press and tap is routed by phase: in
 * the menu phases it moves menuFocus and confirms through chooseMenu, and in PLAY it moves the
 * cursor and calls flip. update advances the opening preview, the flip animations, pair
 * resolution, the ten-second turn clock and the computer's moves. render draws whichever screen
 * the phase selects, and a finished game reports through finish, score and the one-shot request
 * read by consumeRequest.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil

class CardsGame(settings: Settings, seed: Int) : BaseGame(
    GameId.CARDS,
    settings,
    seed
) {
    /**
     * The flow runs SIZE, then ROOM, then PREVIEW, then PLAY. ACTIONS and the two confirm phases
     * are overlays entered from PLAY that return to it. RESULT is reached only through finish.
     */
    enum class Phase {
        SIZE, ROOM, PREVIEW, PLAY, ACTIONS, DRAW_CONFIRM, FORFEIT_CONFIRM, RESULT
    }

    /**
     * This is set only on the result screen and is handed out once through consumeRequest.
     */
    enum class Request { RESTART, SCORES }

    /**
     * Each input, update and render path branches on this value.
     */
    var phase = Phase.SIZE
        private set
    /**
     * This is an index from 0 to 2 into the column and row tables, not a card count.
     */
    var selectedSize = settings.cardSize
        private set
    /**
     * This holds one value per board slot, in row-major order, and two slots match when their
     * values are equal.
     */
    var cards = OriginalMatchCardsDeck.deal(columns * rows, random)
        private set
    /**
     * Matched cards stay face up and cannot be chosen again.
     */
    var matched = BooleanArray(cards.size)
        private set
    /**
     * visible holds the face-up indices of the current turn, at most two. points holds pairs
     * found, with the host at index 0 and the other player at index 1.
     */
    val visible = mutableListOf<Int>(); val points = IntArray(2)
    /**
     * Turn 0 is the host and turn 1 is the guest or computer. Players switch with 1 - turn.
     */
    var turn = 0
        private set
    /**
     * This is a card index used by keys and taps in PLAY.
     */
    var cursor = 0
        private set
    /**
     * This is the highlighted menu entry. Its range depends on the phase, 0 to 2 in SIZE and
     * ACTIONS and 0 to 1 otherwise.
     */
    var menuFocus = selectedSize
        private set
    /**
     * Against the computer the visitor always counts as ready, so only Start is needed.
     */
    var guestReady = settings.ai
        private set
    /**
     * The turn clock counts down in seconds. Each finished pair, each new turn and the start of
     * play reset it to 10.
     */
    var remaining = 10f
        private set
    var previewElapsed = 0f
        private set
    /**
     * 0 means a draw, 1 means the host won and 2 means the other player won.
     */
    var winner = 0
        private set
    /**
     * aiWait is the delay left before the computer's next pick, and it runs down only while the
     * turn clock runs.
     */
    private var request: Request? = null; private var aiWait = 0.8f
    /**
     * A revealAges entry of -1 means no flip animation. Otherwise it is the card's age in seconds
     * since it was turned up. A pairElapsed of -1 means no pair is being resolved.
     */
    private var revealAges = FloatArray(cards.size) { -1f }; private var pairElapsed = -1f; private var pairMatches = false
    /**
     * These drive the highlight on the last matched pair while matchElapsed runs from 0 to 1.84
     * seconds.
     */
    private var lastMatch = emptyList<Int>(); private var matchElapsed = -1f
    /**
     * This maps a card index to the value the computer has seen there, from the preview and from
     * every flip by either player.
     */
    private val memory = mutableMapOf<Int, Int>()

    init {
        status = "Choose the number of cards"
    }

    /**
     * The three sizes give 4x3, 5x4 and 6x5 boards. For example, index 1 gives 5 columns and 4
     * rows, which is 20 cards and matches the labels on the size screen.
     */
    val columns: Int get() = listOf(4, 5, 6)[selectedSize]
    val rows: Int get() = listOf(3, 4, 5)[selectedSize]
    /**
     * The key combines board size, opponent type and difficulty, so records for different setups
     * are kept apart.
     */
    val modeKey: String get() = "cards-original-v1-size$selectedSize-${if (settings.ai) "cpu" else "local"}-${settings.difficulty}"
    val previewDuration: Float get() = OriginalCardsOpening.duration(cards.size)
    val resolvingPair: Boolean get() = pairElapsed >= 0f
    val usesMenuTouch: Boolean get() = phase != Phase.PLAY

    /**
     * The order of the branches matters. A mismatched pair turns back from 1.104 s until it is
     * cleared at 1.84 s, which is one 0.736 s flip. A card younger than 0.736 s is mid-flip toward
     * face up. Any other card is drawn still, face up when visible or matched.
     */
    fun cardFrame(index: Int): OriginalCardsPresentation.FlipFrame = when {
        index !in cards.indices -> OriginalCardsPresentation.FlipFrame(false, 1f)
        // An unmatched pair starts turning back once it has been shown long enough.
        resolvingPair && !pairMatches && index in visible && pairElapsed >= 1.1040001f ->
            OriginalCardsPresentation.flipFrame(pairElapsed - 1.1040001f, false)
        // Ages are capped at 0.736 in update, so a card that finished turning falls through to the
        // still branch.
        revealAges[index] >= 0f && revealAges[index] < 0.736f ->
            OriginalCardsPresentation.flipFrame(revealAges[index], true)
        else -> OriginalCardsPresentation.FlipFrame(index in visible || matched[index], 1f)
    }

    /**
     * The highlight lasts 1.84 seconds from the match, which is longer than the 0.736 s resolution
     * of a matched pair.
     */
    fun hasMatchEffect(index: Int) = index in lastMatch && matchElapsed in 0f..1.84f

    /**
     * Reading clears the request, so each result-screen choice is acted on only once.
     */
    fun consumeRequest(): Request? = request.also { request = null }

    /**
     * This deals a fresh deck at the focused size and resets the per-game board, score, turn and
     * animation state. Focus starts on Start when the visitor is already ready and on Ready
     * otherwise.
     */
    private fun enterRoom() {
        selectedSize = menuFocus; cards = OriginalMatchCardsDeck.deal(columns * rows, random); matched = BooleanArray(cards.size)
        visible.clear(); memory.clear(); points.fill(0); turn = 0; cursor = 0; revealAges = FloatArray(cards.size) { -1f }; pairElapsed = -1f; lastMatch = emptyList(); matchElapsed = -1f; guestReady = settings.ai; phase = Phase.ROOM; menuFocus = if (guestReady) 1 else 0
        feedback = 201; status = "Visitor ready, then host starts"
    }

    private fun refresh() { status = "${if (turn == 0) "Host" else if (settings.ai) "Computer" else "Guest"}'s turn - ${points[0]} : ${points[1]}" }
    /**
     * The guard ignores flips outside PLAY, after the end, on matched or already visible cards,
     * and while a pair is still resolving. The last of these stops a third card from being turned
     * during the pause.
     */
    private fun flip(index: Int) {
        if (phase != Phase.PLAY || over || index !in cards.indices || matched[index] || index in visible || resolvingPair) return
        visible.add(index); memory[index] = cards[index]; revealAges[index] = 0f; feedback = 203
        // Reaching two cards ends the turn's picks. A match keeps the turn and scores a point. A
        // mismatch hands the turn over at once, while the cards stay up until update clears them.
        if (visible.size == 2) {
            pairElapsed = 0f; pairMatches = cards[visible[0]] == cards[visible[1]]; remaining = 10f; aiWait = 0.6f
            if (pairMatches) {
                visible.forEach { matched[it] = true }
                points[turn]++
                feedback = 204
                lastMatch = visible.toList()
                matchElapsed = 0f
                refresh()
                // The final match decides the result by comparing points, so 6 to 4 gives 1 (host)
                // and 5 to 5 gives 0 (draw).
                if (matched.all { it }) finish(if (points[0] > points[1]) 1 else if (points[1] > points[0]) 2 else 0)
            } else { turn = 1 - turn; feedback = 205; refresh() }
        }
    }

    /**
     * This is called on timeout. It clears a lone face-up card and its animation at once instead
     * of flipping it back.
     */
    private fun nextTurn() {
        visible.clear(); revealAges.fill(-1f); pairElapsed = -1f; turn = 1 - turn; remaining = 10f; aiWait = 0.6f; refresh()
    }

    /**
     * The score counts only the host's pairs, 1000 each, plus 500 for a host win. For example, 8
     * pairs and a win give 8500.
     */
    private fun finish(result: Int) {
        winner = result; over = true; phase = Phase.RESULT; menuFocus = 0; score = points[0] * 1000 + if (result == 1) 500 else 0
        status = when (result) { 1 -> "Host wins!"; 2 -> if (settings.ai) "Computer wins!" else "Guest wins!"; else -> "Draw" }
        feedback = when (result) { 1 -> 207; 2 -> 208; else -> 209 }
    }

    /**
     * Options open only during play. They are not available during the preview or after the game
     * ends.
     */
    fun openActions() { if (phase == Phase.PLAY) { phase = Phase.ACTIONS; menuFocus = 0 } }
    /**
     * Focus wraps. For example, with 3 entries, moving -1 from 0 gives (0 - 1 + 3) % 3 = 2.
     */
    private fun moveMenu(delta: Int) { val count = when (phase) { Phase.SIZE, Phase.ACTIONS -> 3; else -> 2 }; menuFocus = (menuFocus + delta + count) % count }
    private fun chooseMenu() {
        when (phase) {
            Phase.SIZE -> enterRoom()
            Phase.ACTIONS -> when (menuFocus) {
                0 -> { phase = Phase.PLAY; refresh() }
                1 -> { phase = Phase.DRAW_CONFIRM; menuFocus = 0 }
                2 -> { phase = Phase.FORFEIT_CONFIRM; menuFocus = 0 }
            }
            // Ready toggles the guest only in local play and then moves focus to Start. Start
            // works only after the guest is ready.
            Phase.ROOM -> if (menuFocus == 0 && !settings.ai) {
                guestReady = !guestReady; feedback = 202; if (guestReady) menuFocus = 1
            } else if (menuFocus == 1 && guestReady) { phase = Phase.PREVIEW; previewElapsed = 0f; remaining = 10f; feedback = 201; status = "Watch the cards" }
            Phase.DRAW_CONFIRM -> if (menuFocus == 1) finish(0) else { phase = Phase.PLAY; refresh() }
            // Giving up hands the win to the player whose turn it is not, so 2 - 0 = 2 on the
            // host's turn and 2 - 1 = 1 on the guest's. Against the computer the result is always
            // 2.
            Phase.FORFEIT_CONFIRM -> if (menuFocus == 1) finish(if (settings.ai) 2 else 2 - turn) else { phase = Phase.PLAY; refresh() }
            Phase.RESULT -> request = if (menuFocus == 0) Request.RESTART else Request.SCORES
            else -> Unit
        }
    }

    override fun press(action: Action) {
        // The preview cannot be skipped or interrupted, because every action is ignored.
        if (phase == Phase.PREVIEW) return
        if (phase != Phase.PLAY) {
            when (action) {
                Action.LEFT, Action.UP -> moveMenu(-1)
                Action.RIGHT, Action.DOWN -> moveMenu(1)
                Action.A -> chooseMenu()
                Action.B -> when (phase) {
                    Phase.ACTIONS, Phase.DRAW_CONFIRM, Phase.FORFEIT_CONFIRM -> { phase = Phase.PLAY; refresh() }
                    // Going back from the room restores the focus to the size that was chosen.
                    Phase.ROOM -> { phase = Phase.SIZE; menuFocus = selectedSize }
                    else -> Unit
                }
                else -> Unit
            }
            return
        }
        when (action) {
            // Left and right wrap within the current row. For example, with 4 columns and cursor 4
            // (row 1, column 0), LEFT gives 4 + (0 + 3) % 4 = 7.
            Action.LEFT -> cursor = cursor / columns * columns + ((cursor % columns) + columns - 1) % columns
            // Up and down wrap over the whole board. For example, with 12 cards and 4 columns, UP
            // from 1 gives (1 + 12 - 4) % 12 = 9, and DOWN from 9 returns to 1.
            Action.UP -> cursor = (cursor + cards.size - columns) % cards.size
            Action.RIGHT -> cursor = cursor / columns * columns + ((cursor % columns) + 1) % columns
            Action.DOWN -> cursor = (cursor + columns) % cards.size
            // On the computer's turn in computer mode, the human cannot flip.
            Action.A -> if (!(settings.ai && turn != 0)) flip(cursor)
            Action.B, Action.X -> openActions()
            else -> Unit
        }
    }

    /**
     * This maps a viewport point into the centered 360-unit square that renderGameplay draws. For
     * example, in a 1080x720 view the side is 720, the offset is 180 and the scale is 0.5, so
     * (540, 360) maps to (180, 180).
     */
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        val side = minOf(width, height)
        if (side <= 0f) return
        tap((x - (width - side) / 2) * 360f / side, (y - (height - side) / 2) * 360f / side)
    }

    override fun tap(x: Float, y: Float) {
        // Taps in the letterbox margins fall outside 0 to 360 and are ignored.
        if (x < 0 || y < 0 || x >= 360 || y >= 360) return
        when (phase) {
            // Size slots are 90 units wide from x = 46, so x = 200 gives (154 / 90) = 1, the
            // 20-card size. Tapping only focuses a size, and the Create room button confirms it.
            Phase.SIZE -> if (x in 46f..314f && y in 106f..211f) menuFocus = ((x - 46) / 90).toInt().coerceIn(0, 2) else if (x in 110f..250f && y in 263f..313f) chooseMenu()
            // Option rows are 58 units tall from y = 105, so y = 170 gives 1, the draw entry.
            // Tapping chooses the entry at once.
            Phase.ACTIONS -> if (x in 90f..270f && y in 105f..278f) { menuFocus = ((y - 105) / 58).toInt().coerceIn(0, 2); chooseMenu() }
            Phase.ROOM -> if (y in 174f..223f) if (x in 58f..170f && !settings.ai) { menuFocus = 0; chooseMenu() } else if (x in 190f..302f) { menuFocus = 1; chooseMenu() }
            Phase.DRAW_CONFIRM, Phase.FORFEIT_CONFIRM, Phase.RESULT -> if (y in 231f..290f) if (x in 55f..173f) { menuFocus = 0; chooseMenu() } else if (x in 187f..305f) { menuFocus = 1; chooseMenu() }
            // A tap on a card moves the cursor even on the computer's turn, but only a human turn
            // flips the card.
            Phase.PLAY -> {
                val index = OriginalCardsPresentation.geometry(columns, rows).indexOfFirst { it.contains(x, y) }
                if (index >= 0) {
                    cursor = index
                    if (!(settings.ai && turn != 0)) flip(index)
                }
            }
            Phase.PREVIEW -> Unit
        }
    }

    override fun update(dt: Float, input: Input) {
        // Negative time steps count as zero, so timers never run backward.
        val elapsed = dt.coerceAtLeast(0f)
        if (phase == Phase.PREVIEW) {
            // The preview is clamped to its duration. Each card i counts as shown once i * 0.2024
            // + 0.736 seconds have passed, so card 3 is remembered from 1.3432 s.
            previewElapsed = (previewElapsed + elapsed).coerceAtMost(previewDuration)
            // Cards already shown face up during the opening are remembered.
            cards.indices.filter { previewElapsed >= it * 0.2024f + 0.736f }.forEach { memory[it] = cards[it] }
            if (previewElapsed >= previewDuration) { phase = Phase.PLAY; remaining = 10f; refresh() }
            return
        }
        // Menus and overlays freeze the clock, the animations and the computer. The result screen
        // still lets animations finish.
        if (phase != Phase.PLAY && phase != Phase.RESULT) return
        for (index in revealAges.indices) if (revealAges[index] >= 0f) revealAges[index] = (revealAges[index] + elapsed).coerceAtMost(0.736f)
        if (matchElapsed >= 0f) matchElapsed += elapsed
        var clockElapsed = elapsed
        if (resolvingPair) {
            pairElapsed += elapsed
            val duration = if (pairMatches) 0.736f else 1.84f
            // During a mismatch pause the turn clock stops. Only time past 1.84 s counts, so going
            // from 1.8 to 1.9 charges 0.06 s to the next player.
            if (!pairMatches) clockElapsed = (pairElapsed - duration).coerceIn(0f, elapsed)
            if (pairElapsed >= duration) { visible.clear(); pairElapsed = -1f }
        }
        // After the game ends, only the animations above keep running.
        if (over) return
        this.elapsed += elapsed
        remaining -= clockElapsed
        // When time runs out the turn is skipped, and any single face-up card is dropped.
        if (remaining <= 0f) { feedback = 206; nextTurn(); return }
        if (resolvingPair) return
        // The computer waits between picks and picks nothing while a pair is resolving.
        if (settings.ai && turn == 1) {
            aiWait -= clockElapsed
            if (aiWait <= 0f) {
                val available = cards.indices.filter { !matched[it] && it !in visible }
                // With one card up, the computer looks for a remembered card of the same value.
                // Otherwise it looks for two remembered cards that form a known pair and takes the
                // first of them.
                val remembered = if (visible.isNotEmpty()) available.firstOrNull { memory[it] == cards[visible[0]] }
                else available.firstOrNull { memory[it] != null && available.any { other -> other != it && memory[other] == memory[it] } }
                // On difficulty 0, the computer ignores its memory half the time and picks at
                // random.
                val choice = if (settings.difficulty == 0 && random.nextBoolean()) null else remembered
                if (available.isNotEmpty()) flip(choice ?: available.random(random))
                aiWait = 0.65f
            }
        }
    }

    /**
     * SIZE and ROOM have their own screens. Every other phase draws the board, and the options,
     * confirm and result phases add an overlay.
     */
    override fun render(p: Painter) {
        when (phase) {
            Phase.SIZE -> renderSize(p)
            Phase.ROOM -> renderRoom(p)
            else -> { renderBoard(p); if (phase != Phase.PLAY && phase != Phase.PREVIEW) renderOverlay(p) }
        }
    }

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        p.rect(0f, 0f, width, height, 0xFFFFFFFF.toInt())
        val side = minOf(width, height)
        // This uses the same centering and side / 360 scale that tapViewport inverts, so drawn
        // positions and tap positions agree.
        p.push((width - side) / 2f, (height - side) / 2f, side / 360f)
        p.clipRect(0f, 0f, 360f, 360f)
        render(p)
        p.pop()
    }

    private fun renderSize(p: Painter) {
        OriginalCardsPresentation.panel(p, "MATCH CARDS")
        p.text("Choose the number of cards", 180f, 102f, 14f, 0xFF365C70.toInt(), true)
        repeat(3) { index ->
            val slot = OriginalCardsPresentation.CardRect(64f + index * 90f, 116f, 49f, 62f)
            p.image("cards-card-back$index", slot.x, slot.y, slot.width, slot.height)
            if (menuFocus == index) OriginalCardsPresentation.focus(p, slot)
            // The labels 12, 20 and 30 equal columns times rows for each size index.
            p.text(arrayOf("12", "20", "30")[index], slot.x + 24.5f, 201f, 17f, 0xFF365C70.toInt(), true)
        }
        p.text("Size stays fixed for this room", 180f, 242f, 12f, 0xFF365C70.toInt(), true)
        OriginalCardsPresentation.textButton(p, "Create room", 120f, 272f, 120f, true)
    }

    private fun renderRoom(p: Painter) {
        OriginalCardsPresentation.panel(p, "MATCH CARDS - ${cards.size}")
        p.imageMirrored("cards-card-0", 91f, 94f, 49f, 62f); p.imageMirrored("cards-card-1", 220f, 94f, 49f, 62f)
        p.text(if (settings.ai) "Computer ready" else if (guestReady) "Guest ready" else "Guest", 115f, 174f, 13f, 0xFF365C70.toInt(), true)
        p.text("Host", 245f, 174f, 13f, 0xFF365C70.toInt(), true)
        OriginalCardsPresentation.button(p, "btReady", 71f, 189f, 88f, menuFocus == 0, !settings.ai)
        OriginalCardsPresentation.button(p, "btStart", 201f, 189f, 88f, menuFocus == 1, guestReady)
        p.image(if (guestReady) "cards-readyOn" else "cards-readyOff", 110f, 231f, 11f, 11f)
        p.text("$rows rows - $columns columns", 180f, 254f, 13f, 0xFF365C70.toInt(), true)
    }

    private fun renderBoard(p: Painter) {
        p.rect(0f, 0f, 360f, 360f, 0xFFFFFFFF.toInt())
        // A 394-unit square region of the background image is scaled down to the 360-unit board.
        p.imageRegion("cards-backgrnd", 0f, 0f, 360f, 360f, 0f, 0f, 394f, 394f)
        p.rect(85f, 10f, 190f, 28f, 0xFFFFFFFF.toInt())
        if (!over) {
            p.text(if (turn == 0) "Host" else if (settings.ai) "CPU" else "Guest", 118f, 29f, 12f, 0xFF365C70.toInt(), true)
            // The clock shows whole seconds rounded up, so 3.2 s left reads 4.
            OriginalCardsPresentation.number(p, ceil(remaining.coerceIn(0f, 10f)).toInt(), 180f, 12f)
            p.text("${points[0]} : ${points[1]}", 242f, 29f, 12f, 0xFF365C70.toInt(), true)
        }
        val geometry = OriginalCardsPresentation.geometry(columns, rows)
        cards.forEachIndexed { index, value ->
            val rect = geometry[index]
            if (phase == Phase.PREVIEW) {
                val frame = OriginalCardsOpening.frame(previewElapsed, index)
                // A card's width shrinks toward the middle to imitate a flip. Widths near zero are
                // skipped, and the x offset keeps the narrowed card centered in its slot.
                val width = rect.width * frame.width.coerceIn(0f, 1f)
                if (width > 0.001f) OriginalCardsPresentation.drawCard(p, frame.face, value, selectedSize, rect.x + (rect.width - width) / 2f, rect.y, width, rect.height)
                return@forEachIndexed
            }
            val frame = cardFrame(index)
            val width = rect.width * frame.width
            if (width > 0.001f) OriginalCardsPresentation.drawCard(p, frame.face, value, selectedSize, rect.x + (rect.width - width) / 2f, rect.y, width, rect.height)
            // The match highlight takes the place of the cursor highlight on the matched cards.
            if (hasMatchEffect(index)) OriginalCardsPresentation.matchEffect(p, rect, selectedSize)
            else if (index == cursor && !over) OriginalCardsPresentation.focus(p, rect)
        }
    }

    private fun renderOverlay(p: Painter) {
        p.rect(29f, 64f, 302f, 246f, 0xF7F7FBFD.toInt(), 8f)
        when (phase) {
            Phase.ACTIONS -> {
                p.text("Game options", 180f, 93f, 18f, 0xFF204D66.toInt(), true)
                // The three entries sit at y 115, 169 and 227, inside the 58-unit tap rows from y
                // = 105 that tap uses.
                OriginalCardsPresentation.textButton(p, "Return to cards", 100f, 115f, 160f, menuFocus == 0)
                OriginalCardsPresentation.button(p, "btDraw", 138f, 169f, 84f, menuFocus == 1)
                OriginalCardsPresentation.button(p, "btAbsten", 138f, 227f, 84f, menuFocus == 2)
            }
            Phase.DRAW_CONFIRM, Phase.FORFEIT_CONFIRM -> {
                val draw = phase == Phase.DRAW_CONFIRM
                p.text(if (draw) "Request a draw?" else "Give up this game?", 180f, 127f, 18f, 0xFF204D66.toInt(), true)
                p.text(if (draw) "Both players must agree." else "The other player will win.", 180f, 166f, 13f, 0xFF365C70.toInt(), true)
                OriginalCardsPresentation.textButton(p, "Cancel", 66f, 242f, 100f, menuFocus == 0)
                OriginalCardsPresentation.textButton(p, if (draw) "Agree" else "Give up", 194f, 242f, 100f, menuFocus == 1)
            }
            Phase.RESULT -> {
                // The image follows winner, with 1 shown as a win and 2 as a loss.
                val resultImage = when (winner) { 1 -> "cards-win"; 2 -> "cards-lose"; else -> "cards-draw" }
                p.image(resultImage, 57f, 83f, 246f, 115f)
                OriginalCardsPresentation.number(p, points[0], 134f, 206f)
                OriginalCardsPresentation.number(p, points[1], 226f, 206f)
                p.text(":", 180f, 223f, 17f, 0xFF365C70.toInt(), true)
                OriginalCardsPresentation.textButton(p, "New game", 63f, 249f, 102f, menuFocus == 0)
                OriginalCardsPresentation.textButton(p, "Records", 195f, 249f, 102f, menuFocus == 1)
            }
            else -> Unit
        }
    }
}
