/*
 * Runs a turn-based territory card game against a computer rival on a grid stage, including the
 * pre-match menus, a twelve-turn match and the result screen. All input comes through press and
 * tap, which branch on phase and change state. render and renderGameplay only read that state,
 * drawing either a scalable rectangular layout or, when roundPresentation is on, a fixed 360-unit
 * square interface whose hit areas come from roundTargets. Each turn is settled in play, which
 * picks the rival's placement, passes both moves to TableturfResolution and copies the returned
 * board, special cells, charges and points back. board, specialCells, charged and specialPoints
 * are reset together by initializeBoard and must stay in step, while host-level requests wait in a
 * field until consumeRequest collects them.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * initialStage is clamped into 0..7, and the two picker flags decide whether the game opens on
 * opponent choice, stage choice or the redraw prompt.
 */
class TableturfGame @JvmOverloads constructor(
    settings: Settings,
    seed: Int,
    initialStage: Int = 0,
    showStagePicker: Boolean = false,
    showOpponentPicker: Boolean = false
) : BaseGame(GameId.TABLETURF, settings, seed) {
    /**
     * The code moves through OPPONENT, STAGE, DECK, REDRAW and then PLAY. EDIT is a side trip from
     * DECK, and ACTIONS is an overlay opened from PLAY that returns to it.
     */
    enum class Phase { OPPONENT, STAGE, DECK, EDIT, REDRAW, PLAY, ACTIONS }

    /**
     * Input handlers write a request, and the host must poll consumeRequest, which hands each
     * request out once.
     */
    enum class Request { RESTART, SCORES, HOME }

    /**
     * Holds pixel positions for the board origin, the cell size, and the hand column's origin,
     * width, card height and spacing. roundBoardLayout fills only the board fields and zeroes the
     * rest.
     */
    data class Layout(
        val boardX: Float,
        val boardY: Float,
        val cell: Float,
        val handX: Float,
        val handY: Float,
        val handWidth: Float,
        val cardHeight: Float,
        val gap: Float
    )

    /**
     * The opponent picker takes priority over the stage picker. With neither picker, play starts
     * straight at the redraw prompt.
     */
    var phase = if (showOpponentPicker) Phase.OPPONENT else if (showStagePicker) Phase.STAGE else Phase.REDRAW
        private set
    private val hasOpponentPicker = showOpponentPicker
    var opponentIndex = settings.tableturfOpponent
        private set
    var opponentLevel = settings.tableturfLevel
        private set
    var stageIndex = initialStage.coerceIn(0, 7)
        private set
    var menuFocus = 0
        private set
    var board = stage.initialBoard()
        private set
    /**
     * specialCells maps a board index to its owner, 1 or 2. charged holds the special-cell indices
     * that renderBoard marks with a dot and activatedSpecials counts per owner.
     */
    private val specialCells = mutableMapOf<Int, Int>()
    private val charged = mutableSetOf<Int>()

    /**
     * Indexed by player number, with 1 for you and 2 for the rival; this class never uses slot 0.
     * play copies the new values into this same array rather than replacing it, so holders of the
     * reference see updates.
     */
    val specialPoints = intArrayOf(0, 0, 0)
    val deckLibrary = settings.tableturfDecks
    var deckFocus = deckLibrary.selectedSlot
        private set
    var deckEditor: TableturfDeckEditor? = null
        private set
    private var deckMessage = "Choose a deck or edit its cards"
        private set
    /**
     * playerCards keeps the chosen deck in library order, while deck is its shuffled draw order.
     */
    private var playerCards = deckLibrary.selectedCards
    var deck = playerCards.shuffled(random)
        private set
    /**
     * The hand holds the first four cards of deck, so next starts at 4, the index of the next card
     * to draw.
     */
    val hand = deck.take(4).toMutableList()
    /**
     * The rival gets no hand. play reads aiDeck[round - 1], one card per turn in shuffled order,
     * so this list needs at least twelve entries.
     */
    private var aiDeck = opponent.cards(opponentLevel, playerCards).shuffled(random)
    private var next = 4
    var selected = 0
        private set
    var rotation = 0
        private set
    var cursorX = 0
        private set
    var cursorY = 0
        private set
    var round = 0
        private set
    var special = false
        private set
    /**
     * Stays null when the rival had no legal move and passed.
     */
    var lastOpponentPlacement: TurfPlacement? = null
        private set
    /**
     * Indexed like specialPoints, so passes[1] counts your passes and passes[2] counts the
     * rival's.
     */
    val passes = intArrayOf(0, 0, 0)
    private var request: Request? = null
    var resultFocus = 0
        private set

    init {
        // The cursor starts one row above the player's start cell, clamped to row 0. For example,
        // playerStart 45 on a 9-wide stage gives x 0 and y 4.
        cursorX = stage.playerStart % width
        cursorY = (stage.playerStart / width - 1).coerceAtLeast(0)
        // round starts at 1, so aiDeck[round - 1] begins at index 0 and the status reads "Turn 1 /
        // 12".
        round = 1
        initializeBoard()
    }

    /**
     * The setter forwards the flag to any open deck editor, so both draw and hit-test in the same
     * mode.
     */
    var roundPresentation = false
        set(value) {
            field = value
            deckEditor?.roundPresentation = value
        }
    /**
     * Used only in round presentation. While true, the card chooser covers the board and press
     * sends every key to it first.
     */
    private var roundHandOpen = false
    /**
     * This index is used only to browse the hand on the round redraw screen. Changing it never
     * changes the hand or selected.
     */
    private var openingCard = 0

    val playerCardNumbers: List<Int> get() = playerCards.map { it.number }
    val opponentCardNumbers: List<Int> get() = aiDeck.map { it.number }
    val opponent: TableturfOpponent get() = OriginalTableturfOpponents.all[opponentIndex]
    val stage: TableturfStage get() = OriginalTableturfBoards.stages[stageIndex]
    val width get() = stage.width
    val height get() = stage.height
    /**
     * The result track compares ink counts, so a draw plays the lose track. Rounds 10 to 12 get
     * their own battle track.
     */
    val musicTrack get() = when {
        over -> if (board.count { it == 1 } > board.count { it == 2 }) OriginalTableturfMusic.win else OriginalTableturfMusic.lose
        phase == Phase.OPPONENT || phase == Phase.STAGE -> OriginalTableturfMusic.levelSelect
        phase == Phase.EDIT -> OriginalTableturfMusic.edit
        phase == Phase.DECK || phase == Phase.REDRAW -> OriginalTableturfMusic.deckSelect
        round >= 10 -> OriginalTableturfMusic.lastThree
        else -> OriginalTableturfMusic.battle
    }

    /**
     * Counts charged cells whose specialCells owner is player.
     */
    fun activatedSpecials(player: Int) = charged.count { specialCells[it] == player }

    /**
     * Reads and clears the pending request in one step, so each request reaches the caller only
     * once.
     */
    fun consumeRequest(): Request? {
        val value = request
        request = null
        return value
    }
    val usesMenuTouch: Boolean get() = true
    /**
     * Combines the stage id, a key for the deck's card numbers, the opponent id and the 1-based
     * level. Any change to one of these gives a different key.
     */
    val modeKey: String
        get() = "tableturf-1.1.0-npcs-v4-${stage.id}-" +
                "${TableturfDeckLibrary.keyFor(playerCardNumbers)}-${opponent.id}-lv${opponentLevel + 1}"

    /**
     * Called at construction, on every stage change and on opponent choice, so the board, special
     * cells, charges and points always match the current stage.
     */
    private fun initializeBoard() {
        board = stage.initialBoard()
        specialCells.clear(); charged.clear(); specialPoints.fill(0)
        // Each side's start cell is a special cell owned by that side from the first turn.
        specialCells[stage.playerStart] = 1; specialCells[stage.opponentStart] = 2
        cursorX = stage.playerStart % width
        cursorY = (stage.playerStart / width - 1).coerceAtLeast(0)
        status = "${stage.name} · ${deckLibrary.name(deckLibrary.selectedSlot)} · ${opponent.name} Lv. ${opponentLevel + 1}"
    }

    private fun changeStage(delta: Int) {
        // Adding the stage count before the modulo keeps a step of -1 from index 0 non-negative.
        // With n stages, the result is n - 1.
        stageIndex = (stageIndex + delta + OriginalTableturfBoards.stages.size) % OriginalTableturfBoards.stages.size
        initializeBoard()
    }

    private fun changeOpponent(delta: Int) {
        opponentIndex = (opponentIndex + delta + OriginalTableturfOpponents.all.size) % OriginalTableturfOpponents.all.size
    }

    private fun chooseOpponent() {
        // The saved stage is reused only when both opponent and level match the saved settings.
        // Otherwise the first stage whose id equals opponent.maps[opponentLevel] is taken, and
        // check throws IllegalStateException if none matches.
        stageIndex = if (opponentIndex == settings.tableturfOpponent && opponentLevel == settings.tableturfLevel) {
            settings.tableturfStage
        } else {
            OriginalTableturfBoards.stages.indexOfFirst { it.id == opponent.maps[opponentLevel] }.also { check(it >= 0) }
        }
        // The rival's cards depend on opponent and level, and some opponents also depend on
        // playerCards, so the deck is rebuilt and reshuffled here.
        aiDeck = opponent.cards(opponentLevel, playerCards).shuffled(random)
        initializeBoard()
        phase = Phase.STAGE
        menuFocus = 0
    }

    fun specialOwner(index: Int) = specialCells[index] ?: 0

    fun isCharged(index: Int) = index in charged

    private fun inside(x: Int, y: Int) = x in 0 until width && y in 0 until height

    private fun indices(card: TurfCard, x: Int, y: Int, rot: Int) =
        card.rotated(rot).map { (a, b) -> Pair(x + a, y + b) }

    /**
     * Rotation is brought into 0..3 before the legality check, so -1 becomes 3 and 5 becomes 1.
     * attack is passed through from special mode.
     */
    fun legal(card: TurfCard, x: Int, y: Int, rot: Int, player: Int, attack: Boolean = false): Boolean =
        TableturfLegality.legal(
            width, height, board, specialCells, specialPoints,
            card, x, y, (rot % 4 + 4) % 4, player, attack
        )

    fun openActions() {
        // Does nothing outside live play, so the actions overlay never opens over menus or the
        // result screen.
        if (phase == Phase.PLAY && !over) { phase = Phase.ACTIONS; menuFocus = 0 }
    }

    private fun chooseDeck() {
        // If select fails, the game stays on DECK with a message and feedback code 3.
        if (!deckLibrary.select(deckFocus)) {
            deckMessage = "Empty deck · choose Edit to build it"; feedback = 3; return
        }
        val chosen = deckLibrary.selectedCards
        // The choice is compared as sets of card numbers, ignoring order and repeats. Re-choosing
        // the same cards keeps the current shuffle and hand.
        if (chosen.map { it.number }.toSet() != playerCards.map { it.number }.toSet()) {
            playerCards = chosen; deck = playerCards.shuffled(random)
            hand.clear(); hand += deck.take(4); next = 4; selected = 0
            // Only opponents that build from the player's deck need a new rival deck after the
            // player's cards change.
            if (opponent.usesPlayerDeck) aiDeck = opponent.cards(opponentLevel, playerCards).shuffled(random)
        }
        phase = Phase.REDRAW; menuFocus = 0
    }

    fun editDeck() {
        if (phase == Phase.DECK) {
            // The editor inherits the current presentation mode, and the setter on
            // roundPresentation keeps it in sync afterwards.
            deckEditor = TableturfDeckEditor(deckFocus, deckLibrary).also { it.roundPresentation = roundPresentation }
            phase = Phase.EDIT
        }
    }

    private fun finishEditor() {
        // A null result means the editor is still open, so the phase stays EDIT. Any result closes
        // it and returns to DECK.
        val result = deckEditor?.consumeResult() ?: return
        deckMessage = if (result == TableturfDeckEditor.Result.SAVED) "Deck saved" else "Changes discarded"
        deckEditor = null; phase = Phase.DECK
    }

    private fun chooseMenu() {
        when (phase) {
            Phase.OPPONENT -> chooseOpponent()
            Phase.STAGE -> { phase = Phase.DECK; deckFocus = deckLibrary.selectedSlot; menuFocus = 0 }
            Phase.DECK -> chooseDeck()
            Phase.REDRAW -> {
                // Focus 1 means Redraw and reshuffles the same cards. next is not changed, so the
                // new hand again holds deck[0..3].
                if (menuFocus == 1) { deck = playerCards.shuffled(random); hand.clear(); hand += deck.take(4) }
                phase = Phase.PLAY; status = "Turn 1 / 12"
            }
            Phase.ACTIONS -> when (menuFocus) {
                0 -> phase = Phase.PLAY
                // Pass returns to PLAY before calling play(true), because play returns early in
                // any other phase.
                1 -> { phase = Phase.PLAY; play(true) }
                // Special mode is only toggled here. It is used by the next placement and cleared
                // after each turn.
                2 -> { special = !special; phase = Phase.PLAY }
            }
            else -> Unit
        }
    }

    /**
     * Settles one turn for both sides. A pass skips your legality check and sends a null placement
     * to the resolver.
     */
    private fun play(pass: Boolean = false) {
        if (over || phase != Phase.PLAY) return
        val card = hand[selected]
        // Special mode is passed as the attack flag, so the player's preview and this check follow
        // the same special rule.
        if (!pass && !legal(card, cursorX, cursorY, rotation, 1, special)) {
            status = "Place beside your ink on empty squares"; feedback = 3; return
        }
        val ai = aiDeck[round - 1]
        val choices = mutableListOf<TurfPlacement>()
        // Scans every rotation and cell, first without special and then with it, only if the
        // rival's points cover the card's cost. Each legal spot becomes a candidate.
        for (useSpecial in listOf(false, true)) {
            if (useSpecial && specialPoints[2] < ai.cost) continue
            for (rot in 0..3) for (y in 0 until height) for (x in 0 until width)
                if (legal(ai, x, y, rot, 2, useSpecial)) choices += TurfPlacement(ai, x, y, rot, useSpecial)
        }
        // A special move that takes no empty or player cell is dropped, so the rival never spends
        // points for nothing.
        choices.removeAll { it.special && playGain(it) <= 0 }
        // AI level 0 picks a random legal move. Any other level takes the highest score, and an
        // empty list yields null, which counts as a rival pass.
        lastOpponentPlacement = if (opponent.aiLevels[opponentLevel] == 0) {
            choices.randomOrNull(random)
        } else {
            // Cell gain dominates at 100 each. Lower rows (higher y) add 3 each, distance from the
            // middle column subtracts 1 per column, and special use costs 15 per point of card
            // cost. For example, gain 5 at x 3, y 4 on width 9 without special scores 500 + 12 - 1
            // = 511.
            choices.maxByOrNull { playGain(it) * 100 + it.y * 3 - abs(it.x - width / 2) - if (it.special) it.card.cost * 15 else 0 }
        }
        if (pass) passes[1]++
        if (lastOpponentPlacement == null) passes[2]++
        val result = TableturfResolution.resolve(
            width, height, board, specialCells, charged, specialPoints,
            if (pass) null else TurfPlacement(card, cursorX, cursorY, rotation, special),
            lastOpponentPlacement
        )
        // Everything is taken from the resolver's result, and the two collections are refilled in
        // place, because renderBoard and the accessors read these objects directly.
        board = result.board
        specialCells.clear(); specialCells += result.specialOwners
        charged.clear(); charged += result.charged
        result.points.copyInto(specialPoints)
        // The live score is your ink cell count, read from the board after resolution.
        score = board.count { it == 1 }
        round++; feedback = 1; special = false
        // The played slot is refilled from deck[next] while cards remain. Otherwise the slot is
        // removed and the hand shrinks.
        if (next < deck.size) { hand[selected] = deck[next]; next++ } else hand.removeAt(selected)
        selected = 0; rotation = 0
        // round becomes 13 after the twelfth play, which ends the match. The winner is decided by
        // comparing ink counts.
        if (round > 12) {
            over = true
            val theirs = board.count { it == 2 }
            status = if (score > theirs) "You win $score : $theirs" else if (score == theirs) "Draw $score : $theirs" else "Rival wins $theirs : $score"
            feedback = 2
        } else status = "Turn $round / 12 · Special ${specialPoints[1]}"
    }

    /**
     * Scores a placement by its cells, with 1 per empty cell, 2 per cell inked by you and 0
     * otherwise. For example, 3 empty cells plus 2 of yours gives 7. It is only applied to moves
     * that passed legal, so every index lies on the board.
     */
    private fun playGain(move: TurfPlacement): Int =
        indices(move.card, move.x, move.y, move.rotation).sumOf { (x, y) ->
            when (board[y * width + x]) { 0 -> 1; 1 -> 2; else -> 0 }
        }

    /**
     * The game is driven by input events, so per-frame updates have nothing to do.
     */
    override fun update(dt: Float, input: Input) = Unit
    /**
     * The branches run in order and each returns. The editor comes first, then the round hand
     * chooser, then deck choice, then the result screen, and so on down to board play, so an
     * earlier phase check hides later ones.
     */
    override fun press(action: Action) {
        if (phase == Phase.EDIT) {
            deckEditor?.press(action); finishEditor(); return
        }
        if (roundPresentation && phase == Phase.PLAY && roundHandOpen && !over) {
            when (action) {
                // Adding hand.size - 1 steps back one card with wrap, so card 0 moves to the last
                // card.
                Action.LEFT, Action.UP -> selected = (selected + hand.size - 1) % hand.size
                Action.RIGHT, Action.DOWN, Action.X -> selected = (selected + 1) % hand.size
                Action.A, Action.BACK -> roundHandOpen = false
                Action.B -> rotation = (rotation + 1) % 4
                Action.L -> { roundHandOpen = false; openActions() }
                Action.R -> special = !special
                Action.Y -> { roundHandOpen = false; play(true) }
                else -> Unit
            }; return
        }
        if (phase == Phase.DECK) {
            if (roundPresentation && action in listOf(Action.LEFT, Action.RIGHT, Action.UP, Action.DOWN)) {
                // In round mode, the 16 slots form one ring, and +15 mod 16 steps back one slot.
                deckFocus = (deckFocus + if (action == Action.LEFT || action == Action.UP) 15 else 1) % 16; return
            }
            when (action) {
                // Slots form two columns of eight. Adding 8 mod 16 jumps to the same row in the
                // other column.
                Action.LEFT, Action.RIGHT -> deckFocus = (deckFocus + 8) % 16
                // deckFocus / 8 * 8 keeps the column, and the row wraps within it. For example,
                // slot 8 moving up gives 8 + 7 = 15.
                Action.UP -> deckFocus = deckFocus / 8 * 8 + (deckFocus % 8 + 7) % 8
                Action.DOWN -> deckFocus = deckFocus / 8 * 8 + (deckFocus % 8 + 1) % 8
                Action.X -> editDeck(); Action.A -> chooseDeck(); Action.B -> phase = Phase.STAGE; else -> Unit
            }
            return
        }
        if (over) {
            when (action) {
                // There are only two result buttons, so any direction flips the focus between 0
                // and 1.
                Action.LEFT, Action.UP, Action.RIGHT, Action.DOWN -> resultFocus = 1 - resultFocus
                Action.A -> request = if (resultFocus == 0) Request.RESTART else Request.SCORES
                Action.B -> request = Request.HOME
                else -> Unit
            }; return
        }
        if (phase == Phase.OPPONENT) {
            when (action) {
                Action.LEFT -> changeOpponent(-1); Action.RIGHT -> changeOpponent(1)
                // Adding 2 mod 3 steps the level down with wrap, so level index 0 becomes 2.
                Action.UP, Action.L -> opponentLevel = (opponentLevel + 2) % 3
                Action.DOWN, Action.R -> opponentLevel = (opponentLevel + 1) % 3
                Action.A -> chooseOpponent(); else -> Unit
            }; return
        }
        if (phase == Phase.STAGE) {
            when (action) {
                Action.LEFT, Action.UP -> changeStage(-1)
                Action.RIGHT, Action.DOWN -> changeStage(1)
                Action.A -> chooseMenu()
                // Back to opponent choice exists only when that picker was shown.
                Action.B -> if (hasOpponentPicker) { phase = Phase.OPPONENT }
                else -> Unit
            }; return
        }
        if (phase != Phase.PLAY) {
            // The redraw prompt has two options, and the actions overlay has three, matching the
            // buttons drawn in renderMenu.
            val count = if (phase == Phase.REDRAW) 2 else 3
            when (action) {
                Action.LEFT, Action.UP -> menuFocus = (menuFocus + count - 1) % count
                Action.RIGHT, Action.DOWN -> menuFocus = (menuFocus + 1) % count
                Action.A -> chooseMenu(); Action.B -> if (phase == Phase.ACTIONS) phase = Phase.PLAY else if (phase == Phase.REDRAW) phase = Phase.DECK
                else -> Unit
            }; return
        }
        when (action) {
            // The cursor wraps at the edges in both axes. It may sit on cells outside the stage
            // shape, where legal decides the outcome.
            Action.LEFT -> cursorX = (cursorX + width - 1) % width
            Action.UP -> cursorY = (cursorY + height - 1) % height
            Action.RIGHT -> cursorX = (cursorX + 1) % width
            Action.DOWN -> cursorY = (cursorY + 1) % height
            Action.X -> selected = (selected + 1) % hand.size
            Action.A -> play()
            Action.B -> rotation = (rotation + 1) % 4
            Action.L -> openActions()
            Action.R -> special = !special
            Action.Y -> play(true)
            else -> Unit
        }
    }

    fun layout(w: Float, h: Float): Layout {
        // The board gets at most 66% of the width and fits the height. For example, w 800, h 480
        // on a 10x10 stage gives cell 48, card width 105.6, gap 12, left margin 101.2 and card
        // height 105.
        val cell = min(h / height, w * 0.66f / width)
        val cardWidth = min(w * 0.28f, h * 0.22f); val gap = min(w, h) * .025f
        val groupWidth = cell * width + gap + cardWidth
        val left = (w - groupWidth) / 2
        val cardHeight = (h - gap * 5) / 4
        // The board is centred vertically. The hand column starts one gap to the right of the
        // board, with cards stacked downward from y = gap.
        return Layout(left, (h - cell * height) / 2, cell, left + cell * width + gap, gap, cardWidth, cardHeight, gap)
    }

    override fun tap(x: Float, y: Float) {
        // Taps without a viewport size are mapped onto a 360x360 area.
        tapViewport(x, y, 360f, 360f)
    }

    /**
     * Taps outside the viewport, or on an empty viewport, are ignored.
     */
    fun tapViewport(x: Float, y: Float, w: Float, h: Float) {
        if (w <= 0f || h <= 0f || x < 0f || y < 0f || x >= w || y >= h) return
        if (roundPresentation) {
            // Maps the tap into the 360x360 square centred in the viewport. For example, with w
            // 720 and h 1080, size is 720 and ly = (y - 180) / 2.
            val size = min(w, h); val lx = (x - (w - size) / 2) * 360 / size; val ly = (y - (h - size) / 2) * 360 / size
            if (phase == Phase.EDIT) { deckEditor?.tap(lx, ly); finishEditor(); return }
            // The first target that contains the point runs its action and ends the tap, so
            // buttons take priority over the board beneath them.
            roundTargets().firstOrNull { it.contains(lx, ly) }?.let { it.action(); return }
            if (!over && phase == Phase.PLAY && !roundHandOpen) {
                // floor keeps taps just left of or above the board negative, so inside rejects
                // them instead of rounding them onto column or row 0.
                val g = roundBoardLayout(); val cx = floor((lx - g.boardX) / g.cell).toInt(); val cy = floor((ly - g.boardY) / g.cell).toInt()
                // The first tap on a cell moves the cursor there, and a second tap on the same
                // cell places the card.
                if (inside(cx, cy)) { if (cursorX == cx && cursorY == cy) play() else { cursorX = cx; cursorY = cy } }
            }; return
        }
        if (over) {
            val size = min(w, h); val lx = (x - (w - size) / 2) * 360 / size; val ly = (y - (h - size) / 2) * 360 / size
            // These bands match the two result buttons drawn in renderResult. A hit sets the
            // focus, then reuses the A key path to set the request.
            if (ly in 276f..319f) {
                if (lx in 64f..174f) { resultFocus = 0; press(Action.A) }
                else if (lx in 186f..296f) { resultFocus = 1; press(Action.A) }
            }; return
        }
        if (phase != Phase.PLAY) {
            val size = min(w, h); val lx = (x - (w - size) / 2) * 360 / size; val ly = (y - (h - size) / 2) * 360 / size
            if (phase == Phase.EDIT) {
                deckEditor?.tap(lx, ly); finishEditor()
            } else if (phase == Phase.DECK) {
                // The grid is two columns 96 units wide and eight rows 30 units tall. For example,
                // lx 130 and ly 100 give column 1 and row 1, so slot 9.
                if (ly >= 55f && ly < 295f && lx >= 20f && lx < 212f) deckFocus = (((lx - 20).toInt() / 96) * 8) + (((ly - 55).toInt()) / 30)
                else if (ly in 319f..353f) when {
                    lx in 22f..110f -> phase = Phase.STAGE
                    lx in 126f..226f -> editDeck()
                    lx in 242f..338f -> chooseDeck()
                }
            } else if (phase == Phase.OPPONENT) {
                if (ly in 118f..218f && lx in 20f..94f) changeOpponent(-1)
                else if (ly in 118f..218f && lx in 266f..340f) changeOpponent(1)
                else if (ly in 224f..262f && lx in 60f..300f) opponentLevel = (((lx - 60).toInt()) / 80).coerceIn(0, 2)
                else if (ly in 272f..321f && lx in 70f..290f) chooseOpponent()
            } else if (phase == Phase.STAGE) {
                if (ly in 118f..258f && lx in 20f..94f) changeStage(-1)
                else if (ly in 118f..258f && lx in 266f..340f) changeStage(1)
                else if (hasOpponentPicker && ly in 272f..321f && lx in 40f..124f) phase = Phase.OPPONENT
                else if (ly in 272f..321f && lx in (if (hasOpponentPicker) 136f else 70f)..(if (hasOpponentPicker) 320f else 290f)) chooseMenu()
            } else if (phase == Phase.REDRAW && ly in 222f..276f) when {
                lx in 36f..174f -> { menuFocus = 0; chooseMenu() }
                lx in 186f..324f -> { menuFocus = 1; chooseMenu() }
            } else if (phase == Phase.REDRAW && ly in 292f..330f && lx in 126f..234f) {
                phase = Phase.DECK
            } else if (phase == Phase.ACTIONS && lx in 64f..296f && ly in 116f..275f) {
                // The actions rows are 54 units apart from ly 116. For example, ly 200 gives row
                // 1, which is Pass turn.
                menuFocus = (((ly - 116).toInt()) / 54).coerceIn(0, 2); chooseMenu()
            }; return
        }
        val g = layout(w, h)
        if (x >= g.handX && x < g.handX + g.handWidth) {
            // The hand index comes from the tap's height. The check below rejects taps in the gap
            // between cards.
            val i = ((y - g.handY) / (g.cardHeight + g.gap)).toInt()
            if (i in hand.indices && y >= g.handY + i * (g.cardHeight + g.gap) &&
                y < g.handY + i * (g.cardHeight + g.gap) + g.cardHeight
            ) if (i == selected) rotation = (rotation + 1) % 4 else { selected = i; rotation = 0 }
            return
        }
        // Taps left of or above the board return here, so the truncating toInt below never sees a
        // negative offset.
        if (x < g.boardX || y < g.boardY) return
        val cx = ((x - g.boardX) / g.cell).toInt(); val cy = ((y - g.boardY) / g.cell).toInt()
        if (inside(cx, cy)) { if (cursorX == cx && cursorY == cy) play() else { cursorX = cx; cursorY = cy } }
    }

    override fun render(p: Painter) { renderGameplay(p, 360f, 360f) }

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        p.rect(0f,0f,width,height,0xFF373064.toInt())
        if (roundPresentation) {
            // Round presentation draws everything in 360-unit space, scaled into the centred
            // square.
            val size = min(width, height); p.push((width - size) / 2, (height - size) / 2, size / 360); renderRound(p); p.pop(); return
        }
        if (phase == Phase.DECK || phase == Phase.EDIT) {
            val size = min(width, height); p.push((width - size) / 2, (height - size) / 2, size / 360)
            if (phase == Phase.DECK) OriginalTableturfDeckPresentation.selector(p, deckLibrary, deckFocus, deckMessage)
            else deckEditor?.let { OriginalTableturfDeckPresentation.editor(p, it, deckLibrary) }
            p.pop(); return
        }
        if (over) {
            renderResult(p, width, height)
            return
        }
        val g = layout(width, height)
        renderBoard(p, g.boardX, g.boardY, g.cell)
        // The preview shows the selected card at the cursor. Each cell is tinted for a legal or
        // illegal spot, and cells past the edge are skipped.
        if (!over && phase == Phase.PLAY) {
            val card = hand[selected]
            val valid = legal(card, cursorX, cursorY, rotation, 1, special)
            for ((x,y) in indices(card, cursorX, cursorY, rotation))
                if (inside(x,y)) p.rect(g.boardX+x*g.cell+2,g.boardY+y*g.cell+2,g.cell-3,
                    g.cell-3, if(valid) 0xBBFFFF18.toInt() else 0xBBFF709D.toInt())
        }
        hand.forEachIndexed { i, c -> renderCard(p, c, g.handX, g.handY + i*(g.cardHeight+g.gap), g.handWidth, g.cardHeight, i==selected) }
        if (phase == Phase.PLAY && !over) {
            val font = min(width, height) / 360f
            // With at least 24 scaled units above the board, the counters go in one line above it.
            // Otherwise they stack in the left margin. this.width is the stage's column count
            // because the width parameter shadows it.
            if (g.boardY >= 24*font) p.text("${13 - round} turns · ${specialPoints[1]} SP",
                g.boardX+this.width*g.cell/2, g.boardY/2+5*font, 14*font, 0xFFF6F2E9.toInt(), true)
            else {
                val x = g.boardX / 2
                p.text("Turns", x, height * .40f, 10*font, 0xFFF6F2E9.toInt(), true)
                // 13 - round gives the turns left, so round 1 shows 12.
                p.text((13 - round).toString(), x, height * .46f, 20*font, 0xFFF6F2E9.toInt(), true)
                p.text("SP", x, height * .55f, 10*font, 0xFFF6F2E9.toInt(), true)
                p.text(specialPoints[1].toString(), x, height * .61f, 20*font, if (special) 0xFFFFFF18.toInt() else 0xFFF6F2E9.toInt(), true)
            }
        }
        if (phase != Phase.PLAY) {
            // Menu phases other than DECK and EDIT draw over the board in the same 360-unit space
            // that tapViewport uses.
            val size = min(width, height); p.push((width - size) / 2, (height - size) / 2, size / 360)
            renderMenu(p); p.pop()
        }
    }

    private fun roundBoardLayout(): Layout {
        // Fits the stage into a 224-unit square centred at (180, 160) of the round canvas.
        val cell = min(224f / width, 224f / height)
        return Layout(180f - width * cell / 2, 160f - height * cell / 2, cell, 0f, 0f, 0f, 0f, 0f)
    }

    /**
     * Builds this phase's buttons for both drawing and tapping, so the two always agree.
     */
    internal fun roundTargets(): List<HitTarget> = with(TableturfRoundPresentation) {
        if (over) {
            roundTargetsPair("Play again", "Records", { request = Request.RESTART }, { request = Request.SCORES }) + back("Home") { request = Request.HOME }
        } else when (phase) {
            Phase.OPPONENT -> roundTargetsPair("Level ${opponentLevel + 1}", "Continue", { opponentLevel = (opponentLevel + 1) % 3 }, { chooseOpponent() }) + listOf(
                previous { changeOpponent(-1) }, next { changeOpponent(1) }, back("Home") { request = Request.HOME })
            Phase.STAGE -> roundTargetsPair("Back", "Continue", { if (hasOpponentPicker) phase = Phase.OPPONENT else request = Request.HOME }, { chooseMenu() }) + listOf(
                previous { changeStage(-1) }, next { changeStage(1) })
            Phase.DECK -> roundTargetsPair("Use deck", "Edit", { chooseDeck() }, { editDeck() }) + listOf(
                previous { deckFocus = (deckFocus + 15) % 16 }, next { deckFocus = (deckFocus + 1) % 16 }, back { phase = Phase.STAGE })
            Phase.REDRAW -> roundTargetsPair("Hold steady", "Redraw", { menuFocus = 0; chooseMenu() }, { menuFocus = 1; chooseMenu() }) + listOf(
                previous { openingCard = (openingCard + hand.size - 1) % hand.size }, next { openingCard = (openingCard + 1) % hand.size }, back { phase = Phase.DECK })
            Phase.ACTIONS -> listOf(
                roundTargetsRow("Resume", 112f) { phase = Phase.PLAY },
                roundTargetsRow("Pass turn", 166f) { menuFocus = 1; chooseMenu() },
                roundTargetsRow(if (special) "Special: on" else "Special: off", 220f) { menuFocus = 2; chooseMenu() },
                back("Choose card") { phase = Phase.PLAY; roundHandOpen = true })
            Phase.EDIT -> deckEditor?.roundTargets().orEmpty()
            // Use card only closes the chooser. The card is placed later by tapping the board
            // twice.
            Phase.PLAY -> if (roundHandOpen) roundTargetsPair("Use card", "Rotate ${rotation * 90}°", { roundHandOpen = false }, { rotation = (rotation + 1) % 4 }) +
                listOf(previous { selected = (selected + hand.size - 1) % hand.size; rotation = 0 },
                    next { selected = (selected + 1) % hand.size; rotation = 0 },
                    back("Actions") { roundHandOpen = false; openActions() })
            else listOf(target("Hand", 82f, 276f, 92f) { roundHandOpen = true }, target("Actions", 186f, 276f, 92f) { openActions() })
        }
    }

    private fun renderRound(p: Painter) {
        val ui = TableturfRoundPresentation
        if (phase == Phase.EDIT) { deckEditor?.renderRound(p); return }
        if (over) {
            val theirs = board.count { it == 2 }; ui.background(p, if (score > theirs) "VICTORY" else if (score == theirs) "DRAW" else "DEFEAT", "You $score · Rival $theirs")
            // The result board sits in a smaller area above the buttons, centred horizontally on
            // the 360 canvas.
            val cell = min(140f / width, 126f / height); renderBoard(p, 180 - width * cell / 2, 88f, cell); ui.buttons(p, roundTargets(), if (over) resultFocus else if (phase == Phase.ACTIONS || phase == Phase.REDRAW) menuFocus else if (phase == Phase.OPPONENT || phase == Phase.STAGE) 1 else 0); return
        }
        when (phase) {
            Phase.OPPONENT -> {
                ui.background(p, "Choose opponent", opponent.name)
                // The opponent's preview image is the stage linked to the chosen level, looked up
                // the same way as in chooseOpponent.
                val art = OriginalTableturfBoards.stages.first { it.id == opponent.maps[opponentLevel] }
                p.image(art.texture, 124f, 98f, 112f, 112f)
            }
            Phase.STAGE -> { ui.background(p, "Choose stage", stage.name); p.image(stage.texture, 124f, 98f, 112f, 112f) }
            Phase.DECK -> {
                ui.background(p, "Choose a deck", deckLibrary.name(deckFocus)); val cards = deckLibrary.cards(deckFocus)
                // Fifteen card slots form a five-by-three grid. getOrNull lets a short or empty
                // deck leave the later slots with no card.
                for (i in 0 until 15) OriginalTableturfDeckPresentation.pattern(p, OriginalTableturfData.byNumber[cards.getOrNull(i)], 111f + i % 5 * 28, 98f + i / 5 * 32, 25f, 29f)
                p.text(if (TableturfDeckLibrary.valid(cards)) "15 / 15 cards" else "Empty deck · Edit to build", 180f, 212f, 12f, 0xFFF6F2E9.toInt(), true)
            }
            Phase.REDRAW -> { ui.background(p, "Opening hand", "Card ${openingCard + 1} / ${hand.size}"); ui.card(p, hand[openingCard]) }
            Phase.ACTIONS -> ui.background(p, "Turn actions", "${13 - round} turns · ${specialPoints[1]} SP")
            Phase.PLAY -> {
                if (roundHandOpen) { ui.background(p, "Choose a card", "Card ${selected + 1} / ${hand.size} · ${specialPoints[1]} SP"); ui.card(p, hand[selected]) }
                else {
                    p.rect(0f, 0f, 360f, 360f, 0xFF373064.toInt()); val g = roundBoardLayout(); renderBoard(p, g.boardX, g.boardY, g.cell)
                    val valid = legal(hand[selected], cursorX, cursorY, rotation, 1, special)
                    for ((x, y) in indices(hand[selected], cursorX, cursorY, rotation)) if (inside(x, y)) p.rect(g.boardX + x * g.cell + 1, g.boardY + y * g.cell + 1, max(1f, g.cell - 2), max(1f, g.cell - 2), if (valid) 0xBBFFFF18.toInt() else 0xBBFF709D.toInt())
                    p.text("${13 - round} turns · ${specialPoints[1]} SP", 180f, 38f, 13f, 0xFFF6F2E9.toInt(), true)
                }
            }
            Phase.EDIT -> Unit
        }
        // Over uses resultFocus, and the actions and redraw screens use menuFocus. The opponent
        // and stage screens highlight button 1, Continue, and all others highlight button 0.
        ui.buttons(p, roundTargets(), if (over) resultFocus else if (phase == Phase.ACTIONS || phase == Phase.REDRAW) menuFocus else if (phase == Phase.OPPONENT || phase == Phase.STAGE) 1 else 0)
    }

    private fun renderBoard(p: Painter, left: Float, top: Float, cell: Float) {
        // Cells with negative values are not part of the stage shape and are not drawn.
        for (i in board.indices) if (board[i] >= 0) {
            val x = left+i%width*cell
            val y = top+i/width*cell
            val color =
                when(board[i]){
                    1 -> 0xFFFFFF18.toInt()
                    2 -> 0xFF6756ED.toInt()
                    3 -> 0xFF9B96A3.toInt()
                    else -> 0xFF252430.toInt()
                }
            // Each cell gets a full outline square first, then a fill inset by one unit.
            p.rect(x,y,cell,cell,0xFF686471.toInt()); p.rect(x+1,y+1,cell-1,cell-1,color)
            if (i in specialCells) {
                // A special cell is filled in its owner's colour over the ink colour. A charged
                // cell also gets a central dot.
                p.rect(x+1,y+1,cell-1,cell-1, if (specialCells[i] == 1) 0xFFFFB900.toInt() else 0xFF00D9F4.toInt())
                if (i in charged) p.circle(x+cell/2,y+cell/2,cell*.2f,0xFFF6F2E9.toInt())
            }
        }
    }

    private fun renderResult(p: Painter, w: Float, h: Float) {
        val s = min(w, h)
        p.push((w-s)/2,(h-s)/2,s/360)
        val theirs = board.count { it == 2 }; val won = score > theirs
        p.text(if (won) "VICTORY" else if (score == theirs) "DRAW" else "DEFEAT", 180f, 34f, 24f, if (won) 0xFFFFFF18.toInt() else 0xFFF6F2E9.toInt(), true)
        // The board is fitted into a 140 by 210 area and centred within the right half of the
        // canvas.
        val cell = min(140f / width, 210f / height); val left = 180f + (160f - width*cell)/2; val top = 48f + (210f - height*cell)/2
        renderBoard(p, left, top, cell)
        for (player in 1..2) {
            // One summary panel is drawn per player, stacked 108 units apart.
            val y = 50f + (player - 1) * 108f; val color = if (player == 1) 0xFFFFFF18.toInt() else 0xFF9284FF.toInt()
            p.rect(24f, y, 150f, 100f, 0xF0201C2C.toInt(), 6f)
            p.text(if (player == 1) "You" else opponent.name, 48f, y+21, 13f, 0xFFF6F2E9.toInt())
            p.text((if (player == 1) score else theirs).toString(), 150f, y+52, 30f, color, true)
            p.text("Special Points  ${activatedSpecials(player)}", 48f, y+74, 10f, 0xFFF6F2E9.toInt())
            p.text("Turns Passed   ${passes[player]}", 48f, y+91, 10f, 0xFFF6F2E9.toInt())
        }
        menuButton(p, "Play again", 68f, 280f, 102f, resultFocus == 0); menuButton(p, "Records", 190f, 280f, 102f, resultFocus == 1)
        p.pop()
    }

    private fun renderCard(p: Painter, c: TurfCard, x: Float, y: Float, w: Float, h: Float, selected: Boolean) {
        p.rect(x-1,y-1,w+2,h+2,if (selected) 0xFFFFFF18.toInt() else 0xFF8275AD.toInt(),3f)
        p.rect(x,y,w,h,0xFFAAA4BC.toInt(),2f)
        val lines = c.name.split('\n')
        val headerFont = w / 9
        val footerFont = w / 8
        val headerHeight = lines.size * (headerFont + 1) + 3
        val footerHeight = footerFont + 3
        val availableHeight = (h - headerHeight - footerHeight).coerceAtLeast(1f)
        // The art keeps a 512:720 aspect ratio and is limited by both the free height and the card
        // width. For example, w 100 with 80 units free gives art 80 tall and about 57 wide.
        val maxArtHeight = min(availableHeight, (w - 4) * 720 / 512)
        val maxArtWidth = maxArtHeight * 512 / 720
        p.image(c.texture, x + (w - maxArtWidth) / 2, y + headerHeight + (availableHeight - maxArtHeight) / 2, maxArtWidth, maxArtHeight)
        lines.forEachIndexed { i, text -> p.text(text, x+w/2, y+(i+1)*(headerFont+1), headerFont, 0xFF292438.toInt(), true) }
        // Cells are sized to fit eight across within the card width and eight down within the free
        // height, placed at the bottom-right above the footer.
        val cell = min(w / 11, availableHeight / 8); val gx = x+w-cell*8-2; val gy = y+h-cell*8-footerHeight
        for (iy in 0 until 8) for (ix in 0 until 8) {
            // Reads the 8x8 source grid row by row, and missing characters count as empty. Only
            // '#' and 'S' get ink colours.
            val t = c.sourceGrid.getOrNull(iy * 8 + ix) ?: '.'
            p.rect(gx+ix*cell,gy+iy*cell,cell-1,cell-1,if (t=='#') 0xFFFFFF18.toInt() else if (t=='S') 0xFFFFB900.toInt() else 0x99252430.toInt())
        }
        // The footer shows the card's cell count and special cost.
        p.text("${c.cells.size} / ${c.cost} SP",x+w/2,y+h-2,footerFont,0xFF292438.toInt(),true)
    }

    private fun renderMenu(p: Painter) {
        if (phase == Phase.OPPONENT) {
            p.rect(16f,38f,328f,290f,0xF0272534.toInt(),10f)
            p.text("Choose opponent",180f,68f,21f,0xFFF6F2E9.toInt(),true)
            p.text(opponent.name, 180f, 99f, 21f, 0xFFF6F2E9.toInt(), true)
            val art = OriginalTableturfBoards.stages.first { it.id == opponent.maps[opponentLevel] }
            p.image(art.texture, 127f, 110f, 106f, 106f)
            menuButton(p,"<",30f,148f,48f,false); menuButton(p,">",282f,148f,48f,false)
            for (i in 0..2) menuButton(p,"Lv. ${i + 1}",64f+i*80,226f,72f,opponentLevel==i)
            menuButton(p,"Continue",80f,280f,200f,true)
            return
        }
        if (phase == Phase.STAGE) {
            p.rect(16f,38f,328f,290f,0xF0272534.toInt(),10f); p.text("Choose stage",180f,68f,21f,0xFFF6F2E9.toInt(),true)
            p.text(stage.name,180f,98f,18f,0xFFF6F2E9.toInt(),true); p.image(stage.texture,100f,108f,160f,160f)
            menuButton(p,"<",30f,172f,48f,false); menuButton(p,">",282f,172f,48f,false)
            if (hasOpponentPicker) { menuButton(p,"Back",40f,280f,80f,false); menuButton(p,"Continue",136f,280f,184f,true) }
            else menuButton(p,"Continue",80f,280f,200f,true)
            return
        }
        // The redraw panel is taller than the actions panel to fit its Back button.
        p.rect(24f,76f,312f,if (phase==Phase.REDRAW) 254f else 218f,0xF0272534.toInt(),10f)
        p.text(if (phase==Phase.REDRAW) "Redraw hand?" else "Game options",180f,113f,21f,0xFFF6F2E9.toInt(),true)
        if (phase == Phase.REDRAW) {
            p.text("${stage.name} · ${deckLibrary.name(deckLibrary.selectedSlot)}",180f,153f,11f,0xFFF6F2E9.toInt(),true)
            p.text("vs. ${opponent.name} · Lv. ${opponentLevel + 1}",180f,177f,13f,0xFFF6F2E9.toInt(),true)
            menuButton(p,"Hold Steady",40f,232f,130f,menuFocus==0); menuButton(p,"Redraw!",190f,232f,130f,menuFocus==1)
            menuButton(p,"Back",130f,292f,100f,false)
        } else listOf("Return to board","Pass turn",if (special) "Special OFF" else "Special ON").forEachIndexed { i, s ->
            menuButton(p,s,70f,121f+i*54f,220f,menuFocus==i)
        }
    }

    /**
     * Buttons are 36 units tall, with the label centred horizontally and its baseline 24 units
     * down.
     */
    private fun menuButton(p: Painter, text: String, x: Float, y: Float, w: Float, selected: Boolean) {
        p.rect(x,y,w,36f,if (selected) 0xFFFFFF18.toInt() else 0xFF7250C3.toInt(), 6f)
        p.text(text,x+w/2,y+24f,15f,if (selected) 0xFF292438.toInt() else 0xFFF6F2E9.toInt(),true)
    }

    /**
     * Places two buttons at the same height, 220, starting at x 74 and 186.
     */
    private fun roundTargetsPair(first: String, second: String, a: () -> Unit, b: () -> Unit) = listOf(
        TableturfRoundPresentation.target(first, 74f, 220f, action = a),
        TableturfRoundPresentation.target(second, 186f, 220f, action = b))

    /**
     * Full-width rows used by the round actions overlay, with only the height changing.
     */
    private fun roundTargetsRow(label: String, y: Float, action: () -> Unit) =
        TableturfRoundPresentation.target(label, 78f, y, 204f, action = action)
}
