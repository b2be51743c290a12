/*
 * Draws the Plinko screen in a layout space whose shorter side is 360 units and maps touches back
 * to on-screen controls. render builds a Layout from the viewport size and pushes one uniform
 * scale on the Painter. It then draws the rails, the board with its pins, buckets, balls, sparks
 * and floating text, the header, the store or its button, the pin legend and any notice, and pops
 * the scale in a finally block. Text comes from a built-in 5x7 bitmap font, drawn as one rect per
 * lit pixel. Layout picks a compact, side-panel or stacked arrangement; box gives control
 * rectangles in layout units for drawing, while target and hit give viewport-scaled ones for
 * touches, both taken from logicalTarget so drawn and touchable areas match.
 */
package com.dalmefen.retrogames

import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Palette, pixel font and drawing for the Plinko game. Everything is drawn in layout units
 * (the shorter screen side is 360 units) and scaled to the viewport through [Painter.push].
 */
object PlinkoArt {
    // Texture names used by sprite(), all prefixed with "plinko-gbc-".
    val textureNames: List<String> = listOf(
        "coin", "pin", "gold-pin", "green-pin", "ball", "gold-ball", "bucket", "store",
    ).map { "plinko-gbc-$it" }

    /**
     * Colors are packed ARGB ints: alpha() replaces the top byte and keeps the low 24 bits.
     */
    const val BACK = -2563923
    const val PANEL = -727368
    const val INK = -14074831
    const val DIM = -8484504
    const val GOLD = -4488145
    const val CYAN = -11236523
    const val CORAL = -6464448
    private const val RAIL = -9337768

    /**
     * NaN fails the <= check and infinities exceed MAX_VALUE, so both print "MAX"; negatives clamp
     * to 0. Example: 1234.5 divides once to 1.2345 with suffix K, and the body truncates to 1.2,
     * giving "1.2K"; 2,000,000 gives "2.0", then "2M".
     */
    fun format(value: Double): String {
        if (!(value.absoluteValue <= Double.MAX_VALUE) || value >= 1e300) return "MAX"
        val v = value.coerceAtLeast(0.0)
        val suffix = listOf("", "K", "M", "B", "T", "Q", "E")
        var n = v
        var i = 0
        // At most six divisions, stopping at the "E" suffix.
        while (n >= 1000.0 && i < suffix.lastIndex) {
            n /= 1000.0
            i++
        }
        // After six divisions n is v/1e18, so this branch needs v >= 1e24. Example: 5e25 has log10
        // 25.7, which floors to "25 DIGITS".
        if (n >= 1_000_000.0) return "${floor(log10(v)).toInt()} DIGITS"
        // Plain numbers and values of 100 or more with a suffix show whole units; others keep one
        // decimal, truncated rather than rounded, and drop a trailing ".0".
        val body = if (i == 0 || n >= 100.0) {
            floor(n).toLong().toString()
        } else {
            ((n * 10.0).toLong() / 10.0).toString().removeSuffix(".0")
        }
        return body + suffix[i]
    }

    // Pixel font: 7 rows of 5 column bits per glyph, written as hex byte pairs.
    private val glyphs = mapOf(
        'A' to "0E11111F111111",
        'B' to "1E11111E11111E",
        'C' to "0E11101010110E",
        'D' to "1E11111111111E",
        'E' to "1F10101E10101F",
        'F' to "1F10101E101010",
        'G' to "0E11101711110F",
        'H' to "1111111F111111",
        'I' to "0E04040404040E",
        'J' to "0702020212120C",
        'K' to "11121418141211",
        'L' to "1010101010101F",
        'M' to "111B1515111111",
        'N' to "11191513111111",
        'O' to "0E11111111110E",
        'P' to "1E11111E101010",
        'Q' to "0E11111115120D",
        'R' to "1E11111E141211",
        'S' to "0F10100E01011E",
        'T' to "1F040404040404",
        'U' to "1111111111110E",
        'V' to "11111111110A04",
        'W' to "1111111515150A",
        'X' to "11110A040A1111",
        'Y' to "11110A04040404",
        'Z' to "1F01020408101F",
        '0' to "0E11131519110E",
        '1' to "040C040404040E",
        '2' to "0E11010204081F",
        '3' to "1E01010E01011E",
        '4' to "02060A121F0202",
        '5' to "1F10101E01011E",
        '6' to "0E10101E11110E",
        '7' to "1F010204080808",
        '8' to "0E11110E11110E",
        '9' to "0E11110F01010E",
        '$' to "040F140E051E04",
        '+' to "0004041F040400",
        '-' to "0000001F000000",
        '.' to "00000000000C0C",
        ':' to "000C0C000C0C00",
        '/' to "01010204081010",
        '%' to "191A0204080B13",
        '!' to "04040404040004",
        '?' to "0E110204040004",
        '>' to "10080402040810",
        '<' to "01020408040201",
        '=' to "00001F001F0000",
        '(' to "02040808080402",
        ')' to "08040202020408"
    ).mapValues { entry ->
        entry.value.chunked(2).map { it.toInt(16) }
    }

    /**
     * Each glyph spans 5 pixel columns plus 1 gap, so 6 cells per character, minus the final gap;
     * a cell is size/7 because glyphs are 7 rows tall. Example: "ABC" at size 14 is 17 cells of 2,
     * so 34. An empty string gives 0.
     */
    fun textWidth(s: String, size: Float): Float = max(0, s.length * 6 - 1) * size / 7f

    /**
     * y is the baseline: the glyph top sits at y - size. Characters missing from the font,
     * including space, draw nothing but still take their 6-cell slot.
     */
    fun text(p: Painter, s: String, x: Float, y: Float, size: Float = 10f, color: Int = INK, center: Boolean = false) {
        val cell = size / 7f
        val left = x - if (center) textWidth(s, size) / 2f else 0f
        s.uppercase().forEachIndexed { index, c ->
            glyphs[c]?.forEachIndexed { row, bits ->
                var col = 0
                while (col < 5) {
                    // Bit 4 is the leftmost column (col 0).
                    if (bits and (1 shl (4 - col)) != 0) {
                        val px = round(left + (index * 6 + col) * cell)
                        val py = round(y - size + row * cell)
                        // Both edges of a cell are rounded, so neighbouring pixels meet without
                        // gaps or overlaps; each side is at least 1 unit.
                        p.rect(px, py, max(1f, round(left + (index * 6 + col + 1) * cell) - px), max(1f, round(y - size + (row + 1) * cell) - py), color)
                    }
                    col++
                }
            }
        }
    }

    /**
     * The fraction is clamped to 0..1 and scaled to 0..255 in the top byte; e.g. 0.35 gives 89.
     */
    private fun alpha(color: Int, a: Float): Int = (a.coerceIn(0f, 1f) * 255).toInt() shl 24 or (color and 0x00ffffff)

    /**
     * Draw order matters: the border fills the whole box, the fill is inset by 2, and a white
     * strip at 35% alpha, 2 units tall and inset by 4, is drawn last as a top highlight.
     */
    private fun frame(p: Painter, b: Box, fill: Int, border: Int = INK) {
        p.rect(b.x, b.y, b.width, b.height, border)
        p.rect(b.x + 2, b.y + 2, b.width - 4, b.height - 4, fill)
        p.rect(b.x + 4, b.y + 4, b.width - 8, 2f, alpha(-1, 0.35f))
    }

    /**
     * Draws the sprite centered on (x, y); name must match a textureNames entry without its
     * prefix.
     */
    private fun sprite(p: Painter, name: String, x: Float, y: Float, size: Float) {
        p.image("plinko-gbc-$name", x - size / 2f, y - size / 2f, size, size)
    }

    /**
     * Rounds to one decimal and keeps ".0"; e.g. 1.25 becomes 12.5, rounds to 13, then 1.3.
     */
    private fun decimal(v: Double): String = ((v * 10).roundToInt() / 10.0).toString()

    fun render(g: PlinkoGame, p: Painter, width: Float, height: Float) {
        val l = Layout(width, height)
        // Every later coordinate is in layout units. The finally block pops the scale even if
        // drawing throws.
        p.push(0f, 0f, l.unit)
        try {
            p.rect(0f, 0f, l.w, l.h, BACK)
            run {
                // Dashed side rails alternate 8-unit dashes, with the right rail offset by 8; <=
                // covers a partial final row.
                val rows = (l.h / 16f).toInt()
                var i = 0
                while (i <= rows) {
                    p.rect(0f, i * 16f, 4f, 8f, RAIL)
                    p.rect(l.w - 4f, i * 16f + 8f, 4f, 8f, RAIL)
                    i++
                }
            }
            board(g, p, l)
            // Header stats
            val hx = l.boardCenter
            // Compact layouts place the header 12 units lower.
            sprite(p, "coin", hx - 38, if (l.compact) 36f else 24f, 23f)
            text(p, format(g.cash), hx - 20, if (l.compact) 43f else 31f, 15f, INK)
            if (l.sidePanel) {
                text(p, "BALL " + format(g.baseValue) + " / " + decimal(g.spawnInterval) + "S", hx, 49f, 8f, DIM, true)
            }
            // The store is drawn inline in non-compact layouts and as an overlay when a compact
            // shop is open; otherwise only the store button shows.
            if (l.inlineStore || g.shopOpen) store(g, p, l)
            else {
                // This branch runs only when the layout is compact and the shop is closed, exactly
                // when STORE has a box.
                val b = l.box(Hit.STORE, false)!!
                frame(p, b, PANEL)
                sprite(p, "store", b.x + 20, b.centerY, 28f)
                text(p, "STORE", b.x + 39, b.centerY + 4, 9f)
            }
            // The legend is hidden while the shop is open.
            if (!g.shopOpen) legend(g, p, l)
            notice(g, p, l)
        } finally {
            p.pop()
        }
    }

    private fun board(g: PlinkoGame, p: Painter, l: Layout) {
        // The frame extends 7 units on each side, 5 above the board and 7 below it.
        val board = Box(l.boardLeft - 7, l.boardTop - 5, l.boardWidth + 14, l.boardBottom - l.boardTop + 12)
        frame(p, board, -5587582, RAIL)
        g.board.pins.forEachIndexed { i, pin ->
            val (name, size) = when (g.pinKind(i)) {
                PlinkoRules.PinKind.GOLD -> "gold-pin" to 13f
                PlinkoRules.PinKind.GREEN -> "green-pin" to 13f
                else -> "pin" to 8f
            }
            sprite(p, name, l.x(pin.x), l.y(pin.y), size)
        }
        // Buckets are at most 42 units wide, or a sixth of the board width minus 1.
        val bucketSize = min(42f, l.boardWidth / 6f - 1f)
        repeat(PlinkoRules.BUCKETS) { i ->
            val x = l.x(PlinkoRules.bucketX(i))
            val y = l.y(466f)
            sprite(p, "bucket", x, y, bucketSize)
            val label = "X" + format(g.multipliers[i])
            val size = if (l.compact) 8f else 9f
            // The backing plate is 2 units wider than the label on each side and 12 tall, from
            // boardBottom - 9; the text baseline is boardBottom + 1.
            p.rect(x - textWidth(label, size) / 2f - 2f, l.boardBottom - 9f, textWidth(label, size) + 4f, 12f, PANEL)
            text(p, label, x, l.boardBottom + 1f, size, INK, true)
        }
        for (ball in g.balls) {
            val x = l.x(ball.x)
            val y = l.y(ball.y)
            sprite(p, if (ball.golden) "gold-ball" else "ball", x, y, if (ball.golden) 13f else 10f)
        }
        for (spark in g.sparks) {
            // Sparks fade linearly once life drops below 0.45.
            p.rect(l.x(spark.x), l.y(spark.y), 2f, 2f, alpha(spark.color, (spark.life / 0.45f).coerceIn(0f, 1f)))
        }
        for (floatText in g.floatTexts) {
            // Float text rises 13 units as life falls from 1 to 0 and fades only in its last half;
            // at life 0.25 it is raised 9.75 with alpha 0.5.
            text(p, floatText.text, l.x(floatText.x), l.y(floatText.y) - (1f - floatText.life) * 13f, 8f, alpha(floatText.color, min(1f, floatText.life * 2f)), true)
        }
    }

    private fun legend(g: PlinkoGame, p: Painter, l: Layout) {
        // The compact legend sits under the header; the side-panel legend sits below the board;
        // otherwise it sits just above the board.
        val y = when {
            l.compact -> 57f
            l.sidePanel -> l.boardBottom + 24f
            else -> l.boardTop - 8f
        }
        val gap = when {
            l.compact -> 64f
            else -> min(100f, l.boardWidth * 0.28f)
        }
        // i = 0 is the gold pin, left of center; i = 1 is the green pin, right of center.
        repeat(2) { i ->
            val gold = i == 0
            val active = if (gold) g.goldActive else g.greenActive
            val enabled = g.level(if (gold) PlinkoRules.Upgrade.GOLD_PIN else PlinkoRules.Upgrade.GREEN_PIN) > 0
            val x = l.boardCenter + if (gold) -gap else gap
            sprite(p, if (gold) "gold-pin" else "green-pin", x - 27f, y - 3f, 13f)
            val remaining = if (gold) g.goldRemaining else g.greenRemaining
            val caption = when {
                // At level 0 only the effect shows. Otherwise seconds are rounded up, with "IN"
                // while inactive: gold, 2.1s remaining, inactive, reads "3X IN 3S".
                !enabled -> if (gold) "3X" else "SPLIT"
                else -> (if (gold) "3X " else "SPLIT ") + (if (active) "" else "IN ") + ceil(remaining).toInt() + "S"
            }
            text(p, caption, x - 17f, y + 1f, 7f, if (active) INK else DIM)
        }
    }

    private fun store(g: PlinkoGame, p: Painter, l: Layout) {
        if (l.compact) {
            // The compact overlay panel is 316 units tall and vertically centered, with a back
            // button at its top left.
            frame(p, Box(l.panelX - 7, l.h / 2f - 160f, l.panelWidth + 14, 316f), PANEL, RAIL)
            val close = l.box(Hit.CLOSE, true)!!
            frame(p, close, BACK)
            text(p, "< BACK", close.centerX, close.centerY + 4, 9f, INK, true)
        } else {
            text(p, "UPGRADES", l.panelX, l.panelTop - 18, 11f)
        }
        // The !! calls hold because inline layouts always have these boxes, and compact layouts
        // reach this method only when shopOpen is true.
        val quantity = l.box(Hit.QUANTITY, g.shopOpen)!!
        frame(p, quantity, BACK)
        text(p, "BUY X" + g.buyQuantity, quantity.centerX, quantity.centerY + 4, 9f, INK, true)
        for (u in PlinkoRules.Upgrade.entries) {
            // Upgrade ordinals map in order onto UPGRADE0..UPGRADE4, so Upgrade must have at most
            // five entries in that order.
            val b = l.box(Hit.entries[Hit.UPGRADE0.ordinal + u.ordinal], g.shopOpen)!!
            val affordable = g.canBuy(u)
            val ink = if (affordable) INK else DIM
            // A gold border marks the selected row.
            frame(p, b, if (affordable) PANEL else -3288915, if (g.selected == u.ordinal) GOLD else RAIL)
            val name = when (u) {
                PlinkoRules.Upgrade.BALL_VALUE -> "ball"
                PlinkoRules.Upgrade.SPAWN_RATE -> "coin"
                PlinkoRules.Upgrade.BUCKET_MULTIPLIER -> "bucket"
                PlinkoRules.Upgrade.GOLD_PIN -> "gold-pin"
                else -> "green-pin"
            }
            sprite(p, name, b.x + 19f, b.centerY, 25f)
            text(p, u.title, b.x + 37, b.y + 14, 9f, ink)
            text(p, "LV " + g.level(u), b.x + 37, b.y + 29, 8f, ink)
            val price = if (g.maxed(u)) "MAX" else format(g.price(u))
            // The price is right-aligned 9 units inside the row's right edge.
            text(p, price, b.x + b.width - 9 - textWidth(price, 8f), b.y + 29, 8f, ink)
            // Only rows at least 300 units wide have room for the detail text.
            if (b.width >= 300f) {
                val detail = when (u) {
                    PlinkoRules.Upgrade.GOLD_PIN -> "3X PAY / 5S"
                    PlinkoRules.Upgrade.GREEN_PIN -> "SPLIT / 5S"
                    else -> u.detail.uppercase()
                }
                text(p, detail, b.x + 133, b.y + 29, 7f, ink)
            }
        }
        // The compact hint hides while a notice shows, because the notice covers the same area
        // from h/2 + 137.
        if (l.compact && g.noticeTime <= 0f) text(p, "GOLD 3X / GREEN SPLITS / 5S", l.w / 2f, l.h / 2f + 150f, 6.5f, DIM, true)
    }

    private fun notice(g: PlinkoGame, p: Painter, l: Layout) {
        if (g.noticeTime <= 0f || g.notice.isBlank()) return
        val inStore = l.compact && g.shopOpen
        val width = if (inStore) 180f else min(300f, l.boardWidth - 12f)
        val size = if (inStore) 6f else 8f
        // Characters per line are the inner width, with 6 units of padding each side, over the
        // per-character advance 6*size/7, and at least 12. Example: width 180 at size 6 gives
        // 168*7/36, so 32.
        val limit = max(12, ((width - 12f) * 7f / (6f * size)).toInt())
        val lines = mutableListOf<String>()
        var line = ""
        for (word in g.notice.uppercase().split(' ')) {
            // Greedy word wrap: a word longer than the limit still takes a whole line unbroken.
            if (line.isNotEmpty() && line.length + word.length + 1 > limit) {
                lines += line
                line = ""
            }
            line += if (line.isEmpty()) word else " $word"
        }
        if (line.isNotEmpty()) lines += line
        // Only two lines are shown; the rest of the notice is dropped.
        val shown = lines.take(2)
        val x = if (inStore) l.w / 2f else l.boardCenter
        val top = if (inStore) l.h / 2f + 137f else l.boardTop + 5f
        val height = shown.size * (size + 2f) + 5f
        p.rect(x - width / 2f, top, width, height, PANEL)
        shown.forEachIndexed { i, value ->
            text(p, value, x, top + size + 2f + i * (size + 2f), size, INK, true)
        }
    }

    /**
     * The UPGRADE entries must stay contiguous and in order, because of the ordinal arithmetic;
     * hit() also takes the first match in this order.
     */
    enum class Hit { STORE, CLOSE, QUANTITY, UPGRADE0, UPGRADE1, UPGRADE2, UPGRADE3, UPGRADE4 }

    /**
     * contains is half-open: the right and bottom edges are outside.
     */
    data class Box(val x: Float, val y: Float, val width: Float, val height: Float) {
        val centerX: Float get() = x + width / 2f
        val centerY: Float get() = y + height / 2f
        fun contains(px: Float, py: Float): Boolean = px >= x && py >= y && px < x + width && py < y + height
        fun scaled(f: Float): Box = Box(x * f, y * f, width * f, height * f)
    }

    class Layout(width: Float, height: Float) {
        /**
         * Viewport pixels per layout unit, so the shorter side is 360; the floor prevents division
         * by zero. Example: 1080x1920 gives unit 3, w 360, h 640.
         */
        val unit = min(width / 360f, height / 360f).coerceAtLeast(0.001f)
        val w = width / unit
        val h = height / unit
        /**
         * Compact means near-square. Since h/w >= 0.8 implies w/h <= 1.25, compact and sidePanel
         * never both hold, leaving three arrangements; 360x640 has a ratio of 1.78, so it is
         * stacked.
         */
        val compact: Boolean = (h / w) in 0.80f..1.65f
        val sidePanel: Boolean = (w / h) > 1.25f
        val inlineStore: Boolean = !compact
        val panelWidth: Float = when {
            sidePanel -> min(240f, w * 0.35f)
            compact -> 224f
            else -> w - 32f
        }
        val panelX: Float = if (sidePanel) w - panelWidth - 18f else (w - panelWidth) / 2f
        val rowHeight: Float = if (compact) 48f else if (sidePanel) 48f else 46f
        val rowGap: Float = if (compact) 2f else 4f
        /**
         * The stacked panel sits at the bottom, holding five rows plus a 22-unit margin; h 640
         * gives 640 - 250 - 22 = 368.
         */
        val panelTop: Float = if (compact) h / 2f - 112f else if (sidePanel) 70f else h - 5 * (rowHeight + rowGap) - 22f
        val boardLeft: Float = if (compact) 52f else 24f
        val boardRight: Float = if (sidePanel) panelX - 24f else w - boardLeft
        val boardTop: Float = if (compact) 65f else 64f
        /**
         * A stacked board ends 50 units above the store panel, leaving room for the quantity
         * button and bucket labels.
         */
        val boardBottom: Float = if (compact) h - 70f else if (sidePanel) h - 48f else panelTop - 50f
        val boardCenter: Float get() = (boardLeft + boardRight) / 2f
        val boardWidth: Float get() = boardRight - boardLeft

        /**
         * World x from 12 to 348 maps onto the board's width, and world y from 30 to 490 onto its
         * height; world x 180 lands on boardCenter.
         */
        fun x(world: Float): Float = boardLeft + (world - 12f) / 336f * (boardRight - boardLeft)
        fun y(world: Float): Float = boardTop + (world - 30f) / 460f * (boardBottom - boardTop)

        // Touch target in layout units, or null when the control is not shown.
        private fun logicalTarget(hit: Hit, shopOpen: Boolean): Box? = when (hit) {
            // A null means the control is neither drawn nor touchable in the current state.
            Hit.STORE -> if (compact && !shopOpen) Box(w / 2f - 44f, h - 63f, 88f, 42f) else null
            Hit.CLOSE -> if (compact && shopOpen) Box(w / 2f - 80f, h / 2f - 156f, 74f, 40f) else null
            Hit.QUANTITY -> when {
                !inlineStore && !shopOpen -> null
                compact -> Box(w / 2f + 6f, h / 2f - 156f, 74f, 40f)
                else -> Box(panelX + panelWidth - 86f, panelTop - 43f, 86f, 36f)
            }
            else -> if (!inlineStore && !shopOpen) null else
                Box(panelX, panelTop + (hit.ordinal - Hit.UPGRADE0.ordinal) * (rowHeight + rowGap), panelWidth, rowHeight)
        }

        /**
         * Scaled to viewport pixels so it can be compared with raw touch coordinates.
         */
        fun target(hit: Hit, shopOpen: Boolean): Box? = logicalTarget(hit, shopOpen)?.scaled(unit)

        /**
         * Returns the first control in enum order whose scaled box contains the point, or null.
         */
        fun hit(x: Float, y: Float, shopOpen: Boolean): Hit? =
            Hit.entries.firstOrNull { target(it, shopOpen)?.contains(x, y) == true }

        /**
         * Unscaled, for drawing under the Painter scale set by render.
         */
        fun box(hit: Hit, shopOpen: Boolean): Box? = logicalTarget(hit, shopOpen)
    }
}
