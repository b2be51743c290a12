/*
 * Draws the Tableturf deck screens through a Painter, on a layout sized to the 360 by 360 area
 * that background fills. background, button and pattern are the shared drawing pieces. selector
 * lays them out for picking one of 16 saved decks from a TableturfDeckLibrary. editor draws the
 * deck, collection or finish view chosen by a TableturfDeckEditor's view. Every value comes from
 * the arguments on each call; the object keeps no state apart from its colour constants.
 */
package com.dalmefen.retrogames

import kotlin.math.min

object OriginalTableturfDeckPresentation {
    private const val purple = 0xFF56309B.toInt()
    private const val dark = 0xFF27272C.toInt()
    private const val yellow = 0xFFE6EF17.toInt()
    private const val white = 0xFFF7F7F0.toInt()

    fun background(p: Painter, title: String) {
        p.rect(0f, 0f, 360f, 360f, 0xFF686477.toInt())
        // Eight faint vertical stripes 58 apart, starting 30 left of the edge, alternating between
        // two translucent tints.
        for (index in 0 until 8) {
            p.rect(index * 58f - 30f, 0f, 25f, 360f,
                if (index % 2 == 0) 0x14252341 else 0x147D6C99)
        }
        p.rect(0f, 0f, 360f, 40f, purple)
        p.text(title, 24f, 28f, 21f, white)
    }

    fun button(
        p: Painter,
        label: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float = 34f,
        focus: Boolean = false,
    ) {
        p.rect(x, y, w, h, if (focus) yellow else dark, 5f)
        // Text size shrinks for long labels and is capped at 14: "Use starter" at w 100 gives 100
        // / (11 * 0.59 + 1) ≈ 13.4, while "Back" at 88 gives about 26 and so uses 14.
        p.text(label, x + (w / 2), y + h * 0.67f,
            minOf(14f, w / (label.length * 0.59f + 1)),
            if (focus) dark else white,
            centered = true)
    }

    fun pattern(
        p: Painter,
        card: TurfCard?,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        focus: Boolean = false,
        dim: Boolean = false,
    ) {
        p.rect(x - 1, y - 1, w + 2, h + 2, if (focus) yellow else 0xFF8B8993.toInt(), 3f)
        p.rect(x, y, w, h, dark, 2f)
        // Square cells sized to fit an 8 by 8 grid, with 11 units kept free at the bottom for the
        // ink count and cost marks. A 37 by 39 slot gives min(33/8, 28/8) = 3.5.
        val cell = min((w - 4) / 8, (h - 11) / 8)
        val left = x + (w - cell * 8) / 2
        val top = y + 2
        for (py in 0 until 8) {
            for (px in 0 until 8) {
                // The grid is read row by row, eight cells wide; a null card draws every cell as
                // empty.
                val value = card?.sourceGrid?.get(py * 8 + px) ?: '.'
                // The dim variants are used for cards already placed elsewhere in the draft.
                val color = when (value) {
                    '#' -> if (dim) 0xFF7A8026.toInt() else yellow
                    'S' -> if (dim) 0xFF8C602D.toInt() else 0xFFFFAF21.toInt()
                    else -> 0xFF35353D.toInt()
                }
                // Shrinking each cell by 0.5 leaves a gap between cells; the 0.5 floor keeps very
                // small cells visible.
                p.rect(
                    left + px * cell,
                    top + py * cell,
                    (cell - 0.5f).coerceAtLeast(0.5f),
                    (cell - 0.5f).coerceAtLeast(0.5f),
                    color
                )
            }
        }
        if (card != null) {
            p.text(card.cells.size.toString(), x + 3, y + h - 1, 9f, white)
            val cost = card.cost
            // One mark per cost point, placed leftward from the right edge in steps of 3, so the
            // first mark starts at x + w - 6.
            repeat(cost) { index ->
                p.rect(
                    x + w - 3 - (index + 1) * 3,
                    y + h - 6,
                    2f,
                    4f,
                    if (dim) 0xFF7A8026.toInt() else yellow
                )
            }
        } else {
            p.text("+", x + w / 2, y + h * 0.64f, 17f, white, centered = true)
        }
    }

    fun selector(
        p: Painter,
        library: TableturfDeckLibrary,
        focus: Int,
        message: String,
    ) {
        background(p, "Select a Deck")
        p.rect(14f, 48f, 202f, 254f, 0xDD24232B.toInt(), 9f)
        // Two columns of eight: index / 8 picks the column and index % 8 the row, so deck 9 sits
        // at (116, 85).
        for (index in 0 until 16) {
            val x = 20f + (index / 8) * 96
            val y = 55f + (index % 8) * 30
            val selected = index == focus
            // Decks that fail the validity check get grey text unless they are selected.
            val complete = TableturfDeckLibrary.valid(library.cards(index))
            p.rect(x, y, 92f, 26f, if (selected) yellow else 0xFF38373F.toInt(), 3f)
            p.text(library.name(index), x + 46, y + 18,
                if (index == 0) 10f else 12f,
                if (selected) dark else if (complete) white else 0xFFA7A3AD.toInt(),
                centered = true)
        }
        // getOrNull means slots past the end of a short deck ask for a null number instead of
        // throwing.
        val cards = library.cards(focus)
        p.text("${cards.size}/15", 278f, 65f, 15f, white, centered = true)
        (0 until 15).forEach { slot ->
            pattern(
                p,
                OriginalTableturfData.byNumber[cards.getOrNull(slot)],
                224f + (slot % 3) * 40,
                76f + (slot / 3) * 42,
                37f,
                39f)
        }
        p.text(message, 180f, 309f, 10f, white, centered = true)
        button(p, "Back", 22f, 319f, 88f)
        button(p, "Edit", 126f, 319f, 100f)
        // Battle is always drawn highlighted, whatever the focus value.
        button(p, "Battle", 242f, 319f, 96f, focus = true)
    }

    private fun detail(
        p: Painter,
        card: TurfCard?,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
    ) {
        if (card == null) {
            p.text("Empty", x + w / 2, y + 30, 17f, white, centered = true)
            return
        }
        p.text("No. ${card.number}", x + w / 2, y + 12, 11f, white, centered = true)
        val name = card.name.replace('\n', ' ')
        val font = minOf(13f, w / (name.length * 0.52f + 1))
        p.text(name, x + w / 2, y + 29, font, white, centered = true)
        // 59 units of the height are kept for the number, the name and the footer. The art keeps a
        // 512:720 ratio and is capped at width w. With 124 by 169 that gives a height of 110 and a
        // width of about 78.2.
        val artH = (h - 59).coerceAtLeast(1f)
        val artW = min(w, artH * 512 / 720)
        val actualH = artW * 720 / 512
        p.rect(x + (w - artW) / 2, y + 34, artW, actualH, 0xFFA7A5AF.toInt(), 5f)
        p.image(card.texture, x + (w - artW) / 2, y + 34, artW, actualH)
        p.text("${card.cells.size} ink · ${card.cost} SP",
            x + w / 2, y + h, 11f, white, centered = true)
    }

    fun editor(
        p: Painter,
        e: TableturfDeckEditor,
        library: TableturfDeckLibrary,
    ) {
        background(p, library.name(e.slot))
        when (e.view) {
            TableturfDeckEditor.View.DECK -> {
                (0 until 15).forEach { slot ->
                    pattern(
                        p,
                        OriginalTableturfData.byNumber[e.draft[slot]],
                        20f + (slot % 3) * 61,
                        54f + (slot / 3) * 39,
                        57f,
                        36f,
                        focus = slot == e.cursor)
                }
                detail(p, e.focusedCard, 215f, 49f, 124f, 169f)
                p.text("Total ${e.totalInk}", 277f, 241f, 15f, white, centered = true)
                p.text(e.message, 180f, 254f, 10f, white, centered = true)
                // A negative swapSource means no switch is pending. The focus and the label of the
                // third button flip with it.
                button(p, "Choose", 18f, 259f, 100f, focus = e.swapSource < 0)
                button(p, "Cut", 128f, 259f, 100f)
                button(p, if (e.swapSource < 0) "Switch" else "Switch here",
                    238f, 259f, 100f, focus = e.swapSource >= 0)
                button(p, "Use starter", 18f, 302f, 100f)
                button(p, "Save ${e.filled}/15", 128f, 302f, 100f, focus = e.complete)
                button(p, "Finish", 238f, 302f, 100f)
            }
            TableturfDeckEditor.View.COLLECTION -> {
                // The collection view requires a focused card; a null here throws.
                val card = e.focusedCard!!
                p.image(card.texture, 25f, 43f, 48f, 67.5f)
                val name = card.name.replace('\n', ' ')
                p.text("No. ${card.number} · ${card.cells.size} ink · ${card.cost} SP",
                    85f, 60f, 13f, white)
                p.text(name, 85f, 81f, minOf(16f, 240f / (name.length * 0.55f + 1)), white)
                p.text(e.message, 85f, 104f, 11f, white)
                for (itemIndex in 0 until 12) {
                    // Pages hold 12 cards on a 4 by 3 grid, and the list stops at index 162. Page
                    // 13 therefore shows only indices 156 to 161, which is why the footer reads
                    // out of 14.
                    val index = e.collectionPage * 12 + itemIndex
                    if (index >= 162) break
                    val item = OriginalTableturfData.cards[index]
                    pattern(
                        p,
                        item,
                        26f + (itemIndex % 4) * 78,
                        125f + (itemIndex / 4) * 53,
                        72f,
                        47f,
                        focus = index == e.collectionCursor,
                        dim = item.number in e.draft && item.number != e.draft[e.cursor])
                }
                p.text("Sort by Number · ${e.collectionPage + 1}/14",
                    180f, 294f, 11f, white, centered = true)
                button(p, "< Page", 24f, 301f, 88f)
                button(p, "Back", 128f, 301f, 104f)
                button(p, "Page >", 248f, 301f, 88f)
            }
            TableturfDeckEditor.View.FINISH -> {
                p.text("Finish editing?", 180f, 86f, 22f, white, centered = true)
                p.text("${e.filled}/15 cards · Total ${e.totalInk}",
                    180f, 108f, 13f, white, centered = true)
                // The three choices are stacked 55 apart, and finishFocus 0 to 2 selects which one
                // is highlighted.
                listOf("Save deck", "Discard changes", "Keep editing").forEachIndexed {
                        index, label ->
                    button(p, label, 72f, 122f + index * 55, 216f, 46f,
                        focus = e.finishFocus == index)
                }
            }
        }
    }
}
