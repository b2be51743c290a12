/*
 * Edits a 15-card draft deck for one library slot, then saves it back or discards it. Button
 * actions go through press, which picks a branch from the current view; tap turns screen
 * coordinates into the same operations. When roundPresentation is set, both input paths and
 * renderRound share the target list from roundTargets, so its order sets what each index and hit
 * area does. view, cursor, swapSource and message are shared by every path. A save or discard is
 * left in result for the owner to collect once through consumeResult.
 */
package com.dalmefen.retrogames

class TableturfDeckEditor(
    val slot: Int,
    private val library: TableturfDeckLibrary,
) {

    enum class View {
        DECK,
        COLLECTION,
        FINISH,
    }

    enum class Result {
        SAVED,
        DISCARDED,
    }

    /**
     * Starts from the slot's saved cards, or from 15 zeros when the slot is empty; zero marks an
     * empty position, which is why filled counts only non-zero entries.
     */
    val draft: MutableList<Int> =
        library.cards(slot).let { if (it.isEmpty()) MutableList(15) { 0 } else it.toMutableList() }
    /**
     * While true in round presentation, press and tap work the tool menu instead of the current
     * view.
     */
    private var roundTools = false
    private var roundToolFocus = 0

    var roundPresentation = false

    var view = View.DECK
        private set
    var cursor = 0
        private set
    var collectionCursor = 0
        private set
    /**
     * Indexes the finish choices: 0 saves, 1 discards, anything else keeps editing; it resets to 2
     * so a stray A keeps editing.
     */
    var finishFocus = 2
        private set
    /**
     * -1 means no switch is pending; otherwise it holds the deck index that was picked first.
     */
    var swapSource = -1
        private set
    var message = "Choose a card to replace"
        private set

    private var result: Result? = null

    /**
     * Hands back the pending result and clears it, so each save or discard is reported only once.
     */
    fun consumeResult(): Result? = result.also { result = null }
    val complete get() = TableturfDeckLibrary.valid(draft)
    val filled get() = draft.count { it != 0 }
    /**
     * Card numbers missing from byNumber add 0 ink.
     */
    val totalInk get() = draft.sumOf { OriginalTableturfData.byNumber[it]?.cells?.size ?: 0 }
    /**
     * Pages hold 12 cards, so collectionCursor 25 is on page 2.
     */
    val collectionPage get() = collectionCursor / 12

    /**
     * Collection indexes 0..161 map to card numbers 1..162; in deck view the card at cursor may be
     * 0.
     */
    val focusedCard
        get() = OriginalTableturfData.byNumber[
            if (view == View.COLLECTION) collectionCursor + 1 else draft[cursor]
        ]

    fun openCollection() {
        swapSource = -1
        // Opens on the current card, so card 7 puts the cursor at 6; an empty position gives -1,
        // clamped to 0.
        collectionCursor = (draft[cursor] - 1).coerceAtLeast(0)
        view = View.COLLECTION
        message = "Choose a replacement"
    }

    fun cut() {
        draft[cursor] = 0
        swapSource = -1
        message = "$filled/15 cards · choose a replacement"
    }

    fun swap() {
        if (swapSource < 0) {
            swapSource = cursor
            message = "Choose a destination, then confirm"
        } else {
            // The right side reads draft[swapSource] before also overwrites it, so the two entries
            // trade values.
            draft[cursor] = draft[swapSource].also { draft[swapSource] = draft[cursor] }
            swapSource = -1
            message = "Positions switched"
        }
    }

    fun useStarter() {
        // getValue throws when there is no "Starter" preset; positions past the preset's length
        // keep their cards.
        OriginalTableturfData.presetDecks.getValue("Starter")
            .forEachIndexed { index, card -> draft[index] = card }
        swapSource = -1
        message = "Starter cards copied into draft"
    }

    fun save(): Boolean {
        if (!complete) {
            message = "Choose 15 different cards before saving"
            return false
        }
        // Throws when the library refuses a draft that already passed validation; the slot is
        // selected only after a successful save.
        check(library.save(slot, draft))
        library.select(slot)
        result = Result.SAVED
        return true
    }

    // Puts the focused collection card into the current slot unless another slot already holds it.
    private fun chooseCard() {
        val number = collectionCursor + 1
        // The current position is skipped, so choosing the card it already holds is allowed.
        if (draft.withIndex().any { it.index != cursor && it.value == number }) {
            message = "Already in this deck"
            return
        }
        draft[cursor] = number
        view = View.DECK
        message = "$filled/15 cards · $totalInk ink"
    }

    /**
     * Round tool menu first, then round deck arrows, then the per-view handling.
     */
    fun press(action: Action) {
        if (roundPresentation && roundTools) {
            when (action) {
                Action.B, Action.BACK -> roundTools = false
                // Adding 3 mod 4 steps back one among the four tool targets, e.g. 0 -> 3.
                Action.UP, Action.LEFT -> roundToolFocus = (roundToolFocus + 3) % 4
                Action.DOWN, Action.RIGHT -> roundToolFocus = (roundToolFocus + 1) % 4
                Action.A -> roundTargets()[roundToolFocus].action()
                else -> Unit
            }
            return
        }
        if (roundPresentation && view == View.DECK &&
            action in listOf(Action.LEFT, Action.RIGHT, Action.UP, Action.DOWN)) {
            val delta = when (action) {
                // Adding 14 mod 15 steps back one, so cursor 0 wraps to 14.
                Action.LEFT, Action.UP -> 14
                else -> 1
            }
            cursor = (cursor + delta) % 15
            return
        }
        when (view) {
            View.DECK -> when (action) {
                Action.B, Action.BACK -> { view = View.FINISH; finishFocus = 2 }
                // The deck is 5 rows of 3; adding 12 mod 15 moves up a row with wrap, e.g. 1 ->
                // 13, and DOWN takes 13 back to 1.
                Action.UP -> cursor = (cursor + 12) % 15
                Action.DOWN -> cursor = (cursor + 3) % 15
                // Wraps inside the row: cursor 3 goes LEFT to 3 + (0 + 2) % 3 = 5.
                Action.LEFT -> cursor = cursor / 3 * 3 + (cursor % 3 + 2) % 3
                Action.RIGHT -> cursor = cursor / 3 * 3 + (cursor % 3 + 1) % 3
                // A places a pending switch at the cursor; otherwise it opens the collection.
                Action.A -> if (swapSource >= 0) swap() else openCollection()
                Action.X -> cut()
                Action.Y -> swap()
                Action.L -> useStarter()
                Action.START -> save()
                else -> Unit
            }
            View.COLLECTION -> when (action) {
                Action.B, Action.BACK -> view = View.DECK
                // Rows of 4 over 162 cards; adding 158 steps back 4, e.g. 2 -> 160.
                Action.UP -> collectionCursor = (collectionCursor + 158) % 162
                Action.DOWN -> collectionCursor = (collectionCursor + 4) % 162
                Action.LEFT -> collectionCursor = (collectionCursor + 161) % 162
                Action.RIGHT -> collectionCursor = (collectionCursor + 1) % 162
                // L and R jump a page of 12 and clamp at the ends instead of wrapping.
                Action.L -> collectionCursor = (collectionCursor - 12).coerceAtLeast(0)
                Action.R -> collectionCursor = (collectionCursor + 12).coerceAtMost(161)
                Action.A -> chooseCard()
                else -> Unit
            }
            View.FINISH -> when (action) {
                Action.B, Action.BACK -> view = View.DECK
                Action.UP, Action.LEFT -> finishFocus = (finishFocus + 2) % 3
                Action.DOWN, Action.RIGHT -> finishFocus = (finishFocus + 1) % 3
                Action.A -> when (finishFocus) {
                    // A refused save returns to the deck so its message shows there.
                    0 -> if (!save()) view = View.DECK
                    1 -> result = Result.DISCARDED
                    else -> view = View.DECK
                }
                else -> Unit
            }
        }
    }

    fun tap(x: Float, y: Float) {
        if (roundPresentation) {
            val target = roundTargets().firstOrNull { it.contains(x, y) }
            target?.action?.invoke()
            return
        }
        when (view) {
            View.DECK -> {
                // Grid cells are 61 by 39 from (18, 54); a tap at (90, 100) gives row 1, column 1,
                // index 4.
                if (x >= 18f && x < 201f && y >= 54f && y < 249f) {
                    val tapped = ((y - 54) / 39).toInt() * 3 + ((x - 18) / 61).toInt()
                    // Tapping the focused cell acts like A; tapping another cell only moves focus.
                    if (tapped == cursor) if (swapSource >= 0) swap() else openCollection() else cursor = tapped
                } else if (y in 259f..292f) when {
                    x in 18f..118f -> openCollection()
                    x in 128f..228f -> cut()
                    x in 238f..338f -> swap()
                } else if (y in 302f..337f) when {
                    x in 18f..118f -> useStarter()
                    x in 128f..228f -> save()
                    x in 238f..338f -> press(Action.B)
                }
            }
            View.COLLECTION -> {
                if (x >= 24f && x < 336f && y >= 123f && y < 282f) {
                    // Cells 78 by 53 from (24, 123) make a 4 by 3 page; on the last page, slots
                    // past index 161 fail the check below and are ignored.
                    val tapped = collectionPage * 12 + ((y - 123) / 53).toInt() * 4 + ((x - 24) / 78).toInt()
                    if (tapped < 162) if (tapped == collectionCursor) chooseCard() else collectionCursor = tapped
                } else if (y in 301f..337f) when {
                    x in 24f..112f -> press(Action.L)
                    x in 128f..232f -> press(Action.B)
                    x in 248f..336f -> press(Action.R)
                }
            }
            View.FINISH -> if (x in 72f..288f && y in 122f..287f) {
                // Rows are 55 tall from y 122, so y 200 gives 1, which discards.
                finishFocus = ((y - 122) / 55).toInt()
                press(Action.A)
            }
        }
    }

    /**
     * Shared by tap hit-testing, tool-menu A presses and drawing; in the tool menu, list position
     * must match roundToolFocus.
     */
    internal fun roundTargets(): List<HitTarget> {
        val ui = TableturfRoundPresentation
        if (roundTools) return listOf(
            roundTargetRow(ui, "Remove card", 110f) { cut(); roundTools = false },
            roundTargetRow(ui, if (swapSource < 0) "Switch positions" else "Cancel switch", 162f) {
                // Cancelling only clears the pending switch; no cards move.
                if (swapSource < 0) swap() else swapSource = -1
                roundTools = false
            },
            roundTargetRow(ui, "Use starter deck", 214f) { useStarter(); roundTools = false },
            ui.back { roundTools = false },
        )
        return when (view) {
            // previous and next step the cursor linearly with wrap, as the round arrow keys do.
            View.DECK -> listOf(
                ui.target(if (swapSource >= 0) "Place here" else "Replace", 74f, 220f) { press(Action.A) },
                ui.target("Tools", 186f, 220f) { roundTools = true; roundToolFocus = 0 },
                ui.previous { cursor = (cursor + 14) % 15 },
                ui.next { cursor = (cursor + 1) % 15 },
                ui.back("Done") { press(Action.B) },
            )
            View.COLLECTION -> listOf(
                ui.target("Choose", 74f, 220f) { chooseCard() },
                ui.target("Back", 186f, 220f) { view = View.DECK },
                ui.previous { press(Action.LEFT) },
                ui.next { press(Action.RIGHT) },
                ui.target("−12", 74f, 274f) { press(Action.L) },
                ui.target("+12", 186f, 274f) { press(Action.R) },
            )
            View.FINISH -> listOf(
                roundTargetRow(ui, "Save deck", 122f) { if (!save()) view = View.DECK },
                roundTargetRow(ui, "Discard changes", 176f) { result = Result.DISCARDED },
                roundTargetRow(ui, "Keep editing", 230f) { view = View.DECK },
            )
        }
    }

    /**
     * Title and subtitle come from the tools flag first, then the view.
     */
    internal fun renderRound(painter: Painter) {
        val ui = TableturfRoundPresentation
        val title =
            if (roundTools) "Deck tools"
            else if (view == View.COLLECTION) "Choose a card"
            else if (view == View.FINISH) "Finish editing"
            else "Edit ${library.name(slot)}"
        ui.background(painter, title,
            if (roundTools) "Card ${cursor + 1} of 15"
            else if (view == View.COLLECTION) "${collectionCursor + 1} / 162"
            else if (view == View.FINISH) "$filled / 15 cards · $totalInk ink"
            else "Card ${cursor + 1} / 15 · $filled filled")
        if (!roundTools && view != View.FINISH) {
            ui.card(painter, focusedCard)
            // Mirrors chooseCard's duplicate check, so the note warns before A is pressed.
            val duplicate = view == View.COLLECTION && draft.withIndex().any {
                it.index != cursor && it.value == collectionCursor + 1
            }
            val note = when {
                duplicate -> "Already in this deck"
                view == View.COLLECTION -> focusedCard?.name?.replace('\n', ' ') ?: "Choose a replacement"
                else -> focusedCard?.name?.replace('\n', ' ') ?: "Choose a replacement"
            }
            // Text size shrinks with length and is capped at 12: 20 characters give 250 / 12 ≈
            // 20.8, so 12; 40 characters give about 10.9.
            painter.text(note, 180f, 94f, minOf(12f, 250f / (note.length * .55f + 1)), -0x90d17, true)
        }
        if (roundTools) {
            roundTargets().forEachIndexed { index, target ->
                OriginalTableturfDeckPresentation.button(
                    painter, target.label, target.x, target.y, target.w, target.h,
                    index == roundToolFocus)
            }
        } else {
            // The finish view highlights finishFocus; other views highlight the first target.
            ui.buttons(painter, roundTargets(), if (view == View.FINISH) finishFocus else 0)
        }
    }

    /**
     * Full-width rows at x 78 and 204 wide, used for the tool menu and finish choices.
     */
    private fun roundTargetRow(
        ui: TableturfRoundPresentation,
        label: String,
        y: Float,
        action: () -> Unit,
    ) = ui.target(label, 78f, y, 204f, action)
}
