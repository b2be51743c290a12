/*
 * Draws shared parts of the 360-by-360 round screens: a striped background with title and
 * subtitle, 44-high hit targets for previous, next and back, buttons drawn through the deck
 * presentation, and a card preview with ink and cost.
 */
package com.dalmefen.retrogames

object TableturfRoundPresentation {
    fun background(p: Painter, title: String, subtitle: String = "") {
        p.rect(0f, 0f, 360f, 360f, 0xFF56309Bu.toInt())
        repeat(8) { p.rect(it * 58f - 30f, 0f, 25f, 360f, 0x14252341) }
        // Font shrinks with length: a 20-character title gives 240/12.2, about 19.7, under the 21
        // cap.
        p.text(title, 180f, 54f, minOf(21f, 240f / (title.length * .56f + 1f)), 0xFFF6F2E9u.toInt(), true)
        if (subtitle.isNotEmpty()) p.text(subtitle, 180f, 80f, minOf(16f, 260f / (subtitle.length * .54f + 1f)), 0xFFF6F2E9u.toInt(), true)
    }

    fun target(label: String, x: Float, y: Float, w: Float = 100f, action: () -> Unit): HitTarget =
        HitTarget(x, y, w, 44f, label, action)

    fun previous(action: () -> Unit): HitTarget = target("‹", 32f, 136f, 60f, action)

    fun next(action: () -> Unit): HitTarget = target("›", 268f, 136f, 60f, action)

    fun back(label: String = "Back", action: () -> Unit): HitTarget = target(label, 110f, 274f, 140f, action)

    /**
     * Only the target at index focus is highlighted; an out-of-range focus highlights none.
     */
    fun buttons(p: Painter, targets: List<HitTarget>, focus: Int = 0) = targets.forEachIndexed { i, t ->
        OriginalTableturfDeckPresentation.button(p, t.label, t.x, t.y, t.w, t.h, i == focus)
    }

    fun card(p: Painter, card: TurfCard?) {
        if (card == null) {
            p.text("Empty slot", 180f, 159f, 20f, 0xFFF6F2E9u.toInt(), true)
            return
        }
        p.image(card.texture, 113f, 94f, 80f, 112.5f)
        OriginalTableturfDeckPresentation.pattern(p, card, 199f, 110f, 58f, 70f)
        p.text("${card.cells.size} ink · ${card.cost} SP", 220f, 200f, 11f, 0xFFF6F2E9u.toInt(), true)
    }
}
