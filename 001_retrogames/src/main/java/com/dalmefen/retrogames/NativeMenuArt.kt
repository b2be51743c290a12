/*
 * Picks a six-slot palette for each game and paints menu decorations through a Painter. `colors`
 * chooses the palette, and `background`, `showcase`, `heading` and `row` each call it again and
 * paint only from its slots and their own size arguments. No state is kept between calls.
 * `background` fills the whole canvas. `showcase` draws a vignette in a fixed 400-unit design
 * space inside a push/pop pair. `heading` and `row` draw framed boxes and hand text back to the
 * caller's `drawText`, which takes text, x, y, size and color in that order.
 */
package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.min

/** Per-game colors and decorations for the native menus. */
object NativeMenuArt {
    /**
     * Slot roles as the drawing code uses them: back fills the canvas, panel fills inner boxes,
     * edge draws frames, accent marks selected rows and highlights, ink colors unselected labels,
     * and muted draws faint grid lines in some showcases.
     */
    data class Colors(val back: Int, val panel: Int, val edge: Int, val accent: Int, val ink: Int, val muted: Int)

    /**
     * The override checks run before the per-game table, and RecoveredRaidersMenu is tested first.
     * So an id for which both `applies` calls return true gets the RecoveredRaidersMenu palette.
     * ClassicPortMenu is not consulted here, so its ids still fall through to their per-game
     * palette.
     */
    fun colors(id: GameId): Colors {
        if (RecoveredRaidersMenu.applies(id)) {
            // A hex literal above Int.MAX_VALUE is typed as Long in Kotlin. toInt keeps the low 32
            // bits, so the Int has the same bit pattern but may be negative.
            return Colors(0xff000000.toInt(), 0xff000000.toInt(), 0xffffffff.toInt(), 0xffffff00.toInt(), 0xffffffff.toInt(), 0xffaaaaaa.toInt())
        }
        if (OriginalMapleMenu.applies(id)) {
            return Colors(0xffdbeaf2.toInt(), 0xffffffff.toInt(), 0xff7199b0.toInt(), 0xffe3a52a.toInt(), 0xff204d66.toInt(), 0xff7199b0.toInt())
        }
        /**
         * The `when` is used as the return value, so it must cover every GameId. Adding a game
         * without a palette will not compile.
         */
        return when (id) {
            GameId.OMOK -> Colors(0xffd7aa70.toInt(), 0xfff8e6bb.toInt(), 0xff714223.toInt(), 0xff8fae4e.toInt(), 0xff4b2b1c.toInt(), 0xff886845.toInt())
            GameId.CARDS -> Colors(0xffbe925f.toInt(), 0xffffe9b5.toInt(), 0xff69412c.toInt(), 0xffe57e9d.toInt(), 0xff472d2a.toInt(), 0xff866a54.toInt())
            GameId.JUMP -> Colors(0xff341e62.toInt(), 0xff302147.toInt(), 0xffa5ed57.toInt(), 0xffb6f257.toInt(), 0xfffaf8e7.toInt(), 0xffa6a1bd.toInt())
            GameId.RACER -> Colors(0xff092849.toInt(), 0xff09213b.toInt(), 0xff5dd5ed.toInt(), 0xfff9dd48.toInt(), 0xfff8f8e8.toInt(), 0xff9ec0cc.toInt())
            GameId.BALL -> Colors(0xff6c2751.toInt(), 0xff431f42.toInt(), 0xffff83b0.toInt(), 0xffffd47b.toInt(), 0xfffff6e9.toInt(), 0xffd7aec6.toInt())
            GameId.BEATZ -> Colors(0xff25134a.toInt(), 0xff342052.toInt(), 0xffad83f2.toInt(), 0xffffd759.toInt(), 0xfffff9ed.toInt(), 0xffbfaed9.toInt())
            GameId.BEATZ2 -> Colors(0xff151331.toInt(), 0xff252043.toInt(), 0xfffa5398.toInt(), 0xff55e4c2.toInt(), 0xfffff5fc.toInt(), 0xffbfb4d3.toInt())
            GameId.MINING -> Colors(0xff362d35.toInt(), 0xff493b36.toInt(), 0xffeab767.toInt(), 0xff7de8cf.toInt(), 0xfffff5de.toInt(), 0xffc9b9a2.toInt())
            GameId.HOPPING -> Colors(0xff233b40.toInt(), 0xff324c47.toInt(), 0xff9de08d.toInt(), 0xffffb86a.toInt(), 0xfff6f6df.toInt(), 0xffadccc1.toInt())
            GameId.JUGGLING -> Colors(0xff193b53.toInt(), 0xff254a60.toInt(), 0xff77d6ed.toInt(), 0xffffbb73.toInt(), 0xfff5faf7.toInt(), 0xffafcfda.toInt())
            GameId.LANDING -> Colors(0xff1e243d.toInt(), 0xff31344a.toInt(), 0xfff8c86c.toInt(), 0xff85e7ac.toInt(), 0xfffbf7e6.toInt(), 0xffb7bfd0.toInt())
            GameId.TABLETURF -> Colors(0xff251d37.toInt(), 0xff39304a.toInt(), 0xffaa83e8.toInt(), 0xffffe05e.toInt(), 0xffffffff.toInt(), 0xffc9b9dc.toInt())
            // Edge and accent are the same value here, so in `row` a selected PLINKO entry gets
            // the same border color as an unselected one.
            GameId.PLINKO -> Colors(0xffd8e0ad.toInt(), 0xfff4e6b8.toInt(), 0xffbb842f.toInt(), 0xffbb842f.toInt(), 0xff293c31.toInt(), 0xff7e8968.toInt())
            GameId.FLAPPY -> Colors(0xff70c5ce.toInt(), 0xfff1e9ae.toInt(), 0xff543847.toInt(), 0xffdf8745.toInt(), 0xff543847.toInt(), 0xff996243.toInt())
        }
    }

    /**
     * The early returns give a flat fill with no decoration, in this order: BEATZ2, then any id
     * matched by ClassicPortMenu, RecoveredRaidersMenu or OriginalMapleMenu. Every other id gets
     * its palette's back color plus the pattern below.
     */
    fun background(p: Painter, id: GameId, w: Float, h: Float) {
        if (id == GameId.BEATZ2) { p.rect(0f, 0f, w, h, 0xff000000.toInt()); return }
        if (ClassicPortMenu.applies(id)) { p.rect(0f, 0f, w, h, 0xff000000.toInt()); return }
        if (RecoveredRaidersMenu.applies(id)) { p.rect(0f, 0f, w, h, 0xff000000.toInt()); return }
        if (OriginalMapleMenu.applies(id)) { p.rect(0f, 0f, w, h, 0xffdbeaf2.toInt()); return }
        val c = colors(id)
        p.rect(0f, 0f, w, h, c.back)
        when (id) {
            GameId.OMOK -> {
                // The range is inclusive, so 13 lines run each way and the last one lies exactly
                // on the far edge. For example, with w = 360 the vertical lines fall at x = 0, 30,
                // …, 360.
                for (i in 0..12) {
                    val x = w * i / 12f
                    val y = h * i / 12f
                    p.line(x, 0f, x, h, 0x26704422, 1f)
                    p.line(0f, y, w, y, 0x26704422, 1f)
                }
                p.circle(w * 0.11f, h * 0.79f, 17f, 0xff423635.toInt()); p.circle(w * 0.88f, h * 0.70f, 17f, 0xfff6eed6.toInt())
                // The image box starts 17 units up and left of the circle's center and is 34 units
                // wide, so it is centered on the same point as the 17-radius disk drawn just
                // before it.
                p.image("omok-black", w * 0.11f - 17f, h * 0.79f - 17f, 34f, 34f)
                p.image("omok-white", w * 0.88f - 17f, h * 0.70f - 17f, 34f, 34f)
            }
            GameId.CARDS -> {
                for (i in 0..9) p.line(0f, h * i / 9f, w, h * i / 9f, 0x3074482e, 2f)
                p.image("cards-card-back1", w * 0.04f, h * 0.63f, 48f, 61f); p.image("cards-card-back1", w * 0.82f, h * 0.73f, 48f, 61f)
            }
            GameId.JUMP -> {
                for (i in 0..5) {
                    // Each step rises 68 units from the bottom, and i % 2 alternates the platform
                    // between the left edge and the middle. For example, i = 0 puts it at x = 0, y
                    // = h; i = 1 puts it at x = w/2, y = h − 68.
                    val y = h - i * 68f; p.rect(0f, y, w, 3f, 0x554cf878); p.rect((i % 2) * w * 0.5f, y - 8f, w * 0.39f, 9f, 0xff83d653.toInt())
                }
                p.image("squid", w * 0.81f, h * 0.79f, 24f, 28f)
            }
            GameId.RACER -> {
                p.line(w * 0.18f, h, w * 0.40f, 0f, c.edge, 4f); p.line(w * 0.82f, h, w * 0.60f, 0f, c.edge, 4f)
                for (i in 0..7) p.rect(w * 0.48f, h - i * 72f, 4f, 30f, 0x77e7ecdc)
                p.image("squid", w * 0.08f, h * 0.77f, 28f, 32f)
            }
            GameId.BALL -> {
                for (i in 0..5) p.line(0f, h * 0.61f + i * 16f, w, h * 0.61f + i * 16f, 0x306fd9de, 1f)
                p.line(w * 0.5f, h * 0.65f, w * 0.5f, h, c.edge, 3f); p.circle(w * 0.81f, h * 0.77f, 18f, c.accent); p.circle(w * 0.81f, h * 0.77f, 12f, 0xfffff5d5.toInt())
            }
            GameId.BEATZ -> {
                for (i in 0..17) {
                    // Multiples of 3 get height 30, other even indices 18 and odd ones 8: i = 0 →
                    // 30, 2 → 18, 3 → 30, 5 → 8. Each bar spans from −ah to +ah, so it is centered
                    // on h·0.76.
                    val x = w * i / 17f; val ah = if (i % 3 == 0) 30f else if (i % 2 == 0) 18f else 8f
                    p.rect(x, h * 0.76f - ah, 3f, ah * 2f, c.edge)
                }
                p.image("beatz-left", w * 0.06f, h * 0.78f, 25f, 25f); p.image("beatz-right", w * 0.85f, h * 0.78f, 25f, 25f)
            }
            GameId.BEATZ2 -> {
                for (i in 0..7) { val y = h * 0.58f + i * 21f; p.line(0f, y, w, y, if (i % 2 == 0) c.edge else c.accent, 2f) }
                p.image("beatz2-Tone_A", w * 0.07f, h * 0.67f, 30f, 30f); p.image("beatz2-Tone_B", w * 0.82f, h * 0.78f, 30f, 30f)
            }
            GameId.MINING -> {
                for (i in 0..8) {
                    // max(1, …) keeps the modulus nonzero when the width is under one unit, and
                    // the modulo wraps the speckles back inside the width. For example, w = 360, i
                    // = 8, j = 3 gives (249 + 216) % 360 = 105.
                    val y = h * 0.55f + i * 35f; p.rect(0f, y, w, 2f, 0x667f6255); for (j in 0..3) p.rect(((j * 83 + i * 27) % max(1, w.toInt())).toFloat(), y + 9f, 19f, 3f, 0x667f6255)
                }
                p.image("mining-crystal", w * 0.82f, h * 0.72f, 24f, 27f)
            }
            GameId.HOPPING -> {
                for (i in 0..4) { val y = h * 0.60f + i * 58f; p.rect(if (i % 2 == 0) w * 0.03f else w * 0.66f, y, w * 0.30f, 8f, c.edge) }
                p.image("hopping-squid", w * 0.82f, h * 0.74f, 28f, 29f)
            }
            GameId.JUGGLING -> {
                p.rect(w * 0.49f, h * 0.61f, 3f, h * 0.39f, c.edge)
                for (i in 0..5) p.line(0f, h * 0.70f + i * 13f, w, h * 0.70f + i * 13f, 0x3377d6ed)
                p.image("juggling-fish", w * 0.09f, h * 0.76f, 31f, 27f); p.image("juggling-fish-1", w * 0.80f, h * 0.68f, 31f, 27f)
            }
            GameId.LANDING -> {
                // The disk's center sits at 1.36·h, below the bottom edge of the canvas.
                p.circle(w * 0.5f, h * 1.36f, w * 0.83f, 0xff5b6376.toInt()); p.rect(w * 0.30f, h * 0.91f, w * 0.40f, 6f, c.accent)
                p.image("landing-traced-bot", w * 0.79f, h * 0.73f, 31f, 31f)
                // Uses the same zero-modulus guard. The star y positions wrap within the top half
                // of the height.
                for (i in 0..6) p.circle(((i * 79) % max(1, w.toInt())).toFloat(), ((i * 61) % max(1, (h * 0.5f).toInt())).toFloat(), 2f, c.edge)
            }
            GameId.TABLETURF -> {
                // Dividing the shorter side by 13 gives square cells. Both loops are inclusive and
                // run to the floor of the length divided by cell, so the last row or column can
                // extend past the edge. Each cell is drawn one unit short, which leaves a gap
                // between cells.
                val cell = min(w, h) / 13f
                for (y in 0..(h / cell).toInt()) for (x in 0..(w / cell).toInt()) {
                    // Residues 0 and 1 of (7x + 3y) mod 11 get the first tint, residue 2 the
                    // second, and the other eight the dim one. For example, x = 0, y = 4 gives 12
                    // % 11 = 1, the first tint; x = 1, y = 1 gives 10, the dim one.
                    val color = when ((x * 7 + y * 3) % 11) { 0, 1 -> 0x667951bd; 2 -> 0x66e6b052; else -> 0x333b3750 }
                    p.rect(x * cell, y * cell, cell - 1f, cell - 1f, color)
                }
                p.image("tableturf-card-ShooterNormal00", w * 0.81f, h * 0.70f, 38f, 53f)
            }
            GameId.PLINKO -> {
                // Odd rows are shifted by half a column (w/12), which staggers the pegs. There are
                // 7 pegs per row, 35 units apart vertically.
                for (y in 0..6) for (x in 0..6) p.circle((x + 0.5f * (y % 2)) * w / 6f, h * 0.56f + y * 35f, 3f, 0xffbb842f.toInt())
                p.image("plinko-gbc-coin", w * 0.82f, h * 0.72f, 30f, 30f)
            }
            GameId.FLAPPY -> Unit
        }
    }

    /**
     * Content is authored in a 400 × 400 space. The scale fits the shorter side, and only the
     * horizontal offset centers it, so the vignette is top-aligned. For example, w = 800, h = 400
     * gives scale 1 and offset 200; w = 360, h = 800 gives scale 0.9 and offset 0.
     */
    fun showcase(p: Painter, id: GameId, w: Float, h: Float) {
        val scale = min(w, h) / 400f
        p.push((w - 400f * scale) / 2f, 0f, scale)
        val c = colors(id)
        when (id) {
            GameId.OMOK -> {
                // The panel is inset 5 units inside the edge-colored rect, which leaves a 5-unit
                // frame. The sixth argument is the corner radius, as the `radius` value in `row`
                // shows.
                p.rect(97f, 78f, 206f, 99f, c.edge, 5f); p.rect(102f, 83f, 196f, 89f, c.panel)
                // Seven lines each way: verticals 29 apart from x = 114 to 288, horizontals 12
                // apart from y = 90 to 162.
                for (i in 0..6) { p.line(114f + i * 29f, 87f, 114f + i * 29f, 168f, c.muted, 1f); p.line(108f, 90f + i * 12f, 292f, 90f + i * 12f, c.muted, 1f) }
                p.image("omok-black", 155f, 98f, 23f, 23f); p.image("omok-white", 184f, 110f, 23f, 23f); p.image("omok-black", 213f, 122f, 23f, 23f); p.image("omok-white", 155f, 134f, 23f, 23f)
            }
            GameId.CARDS -> {
                // Each of the four cards is an edge-colored frame with a card image inset 3 units.
                // Only the second uses back1. The image drawn afterwards overlaps the middle of
                // the row.
                for (i in 0..3) { val x = 99f + i * 53f; p.rect(x, 91f, 48f, 72f, c.edge, 4f); p.image(if (i == 1) "cards-card-back1" else "cards-card-back0", x + 3f, 94f, 42f, 66f) }
                p.image("cards-card-back1", 179f, 105f, 48f, 68f)
            }
            GameId.JUMP -> {
                p.rect(72f, 168f, 260f, 6f, c.edge); p.rect(93f, 137f, 83f, 8f, c.accent); p.rect(224f, 105f, 81f, 8f, c.accent)
                p.image("squid", 176f, 121f, 38f, 44f)
                for (i in 0..3) p.circle(102f + i * 61f, 86f, 3f, c.accent)
            }
            GameId.RACER -> {
                p.line(68f, 177f, 133f, 76f, c.edge, 5f); p.line(332f, 177f, 267f, 76f, c.edge, 5f)
                for (i in 0..3) p.rect(197f, 87f + i * 23f, 6f, 12f, c.ink)
                p.rect(179f, 136f, 42f, 32f, c.accent, 7f); p.rect(185f, 130f, 30f, 16f, c.edge, 5f); p.circle(186f, 165f, 6f, c.ink); p.circle(214f, 165f, 6f, c.ink)
            }
            GameId.BALL -> {
                p.rect(75f, 84f, 250f, 92f, c.panel, 4f); p.line(200f, 86f, 200f, 176f, c.edge, 3f)
                for (i in 0..5) p.line(177f + i * 9f, 117f, 177f + i * 9f, 161f, c.muted, 1f)
                p.circle(270f, 104f, 17f, c.accent); p.circle(270f, 104f, 10f, c.panel); p.image("squid", 111f, 124f, 30f, 40f)
            }
            GameId.BEATZ -> {
                // Five lines fan out from one point at (200, 78) to x = 105 … 289 in steps of 46.
                for (i in 0..4) { val x = 105f + i * 46f; p.line(200f, 78f, x, 171f, c.edge, 2f) }
                p.rect(91f, 162f, 218f, 7f, c.accent); p.image("beatz-left", 142f, 103f, 28f, 28f); p.image("beatz-right", 239f, 120f, 28f, 28f); p.circle(200f, 141f, 15f, c.accent)
            }
            GameId.BEATZ2 -> {
                for (i in 0..3) p.line(88f, 101f + i * 19f, 312f, 101f + i * 19f, c.edge, 2f)
                p.image("beatz2-Tone_A", 131f, 106f, 31f, 31f); p.image("beatz2-Tone_B", 228f, 126f, 31f, 31f); p.rect(91f, 169f, 217f, 5f, c.accent)
            }
            GameId.MINING -> {
                for (i in 0..3) p.rect(72f, 109f + i * 20f, 256f, 18f, if (i % 2 == 0) c.edge else c.panel)
                p.image("mining-crystal", 254f, 112f, 29f, 35f); p.circle(196f, 98f, 16f, c.accent); p.rect(182f, 108f, 28f, 40f, c.accent, 7f); p.rect(189f, 148f, 14f, 23f, c.edge)
            }
            GameId.HOPPING -> {
                p.rect(85f, 155f, 82f, 9f, c.edge); p.rect(229f, 122f, 91f, 9f, c.edge); p.rect(115f, 90f, 64f, 8f, c.edge)
                p.image("hopping-squid", 175f, 111f, 43f, 45f); p.image("hopping-gem", 263f, 94f, 21f, 26f)
            }
            GameId.JUGGLING -> {
                p.rect(77f, 165f, 246f, 6f, c.edge); p.rect(93f, 143f, 67f, 7f, c.accent); p.rect(240f, 143f, 67f, 7f, c.accent)
                p.image("juggling-fish", 141f, 94f, 31f, 29f); p.image("juggling-fish-1", 236f, 111f, 31f, 29f); p.image("juggling-heart", 190f, 80f, 21f, 20f)
            }
            GameId.LANDING -> {
                for (i in 0..6) p.circle(99f + i * 33f, 83f + (i % 2) * 19f, 2f, c.ink)
                // Drawing order matters here. The smaller back-colored disk, shifted 15 units
                // down, covers most of the edge-colored disk and leaves only an upper rim visible.
                p.circle(200f, 221f, 93f, c.edge); p.circle(200f, 236f, 78f, c.back); p.image("landing-traced-bot", 180f, 89f, 40f, 51f); p.line(191f, 143f, 177f, 174f, c.accent, 4f); p.line(209f, 143f, 223f, 174f, c.accent, 4f)
            }
            GameId.TABLETURF -> {
                // Two of the five residues of (x + 3y) mod 5 use edge and the rest use panel,
                // which gives a diagonal checker.
                for (y in 0..4) for (x in 0..8) p.rect(91f + x * 24f, 78f + y * 20f, 22f, 18f, if ((x + y * 3) % 5 < 2) c.edge else c.panel, 2f)
                p.image("tableturf-card-ShooterNormal00", 246f, 93f, 46f, 65f)
            }
            GameId.PLINKO -> {
                for (y in 0..4) for (x in 0..5) p.circle(117f + x * 34f + (y % 2) * 17f, 91f + y * 18f, 3f, c.accent)
                p.image("plinko-gbc-coin", 186f, 91f, 28f, 28f); p.rect(106f, 166f, 188f, 8f, c.edge, 2f)
            }
            GameId.FLAPPY -> Unit
        }
        // `pop` must run for every id, including FLAPPY, which draws nothing, so the earlier
        // `push` is always undone.
        p.pop()
    }

    /**
     * The bar is placed from the text size: its top is y − 0.95·size, and it spans the middle 84%
     * of the width with 8% margins. For example, w = 400 gives l = 32 and width = 336, with the
     * panel inset by 4 units on each side.
     */
    fun heading(p: Painter, id: GameId, title: String, w: Float, y: Float, size: Float, drawText: (String, Float, Float, Float, Int) -> Unit) {
        val c = colors(id)
        val l = w * 0.08f
        val width = w * 0.84f
        val h = if (id == GameId.BEATZ2) 42f else 39f
        val top = y - size * 0.95f
        when (id) {
            // The outer rect extends 4 units above and below the panel band, while the panel
            // itself grows by 1 unit each way. That leaves a 3-unit frame at top and bottom.
            GameId.OMOK, GameId.CARDS -> { p.rect(l, top - 4f, width, h + 8f, c.edge, 8f); p.rect(l + w * 0.01f, top - 1f, width - w * 0.02f, h + 2f, c.panel, 6f) }
            // The inner panel is drawn unrounded, and an 8-unit accent strip is painted over its
            // left end.
            GameId.RACER -> { p.rect(l - w * 0.01f, top - 4f, width + w * 0.02f, h + 8f, c.edge); p.rect(l + w * 0.01f, top, width - w * 0.02f, h, c.panel); p.rect(l + w * 0.01f, top, 8f, h, c.accent) }
            GameId.BEATZ, GameId.BEATZ2 -> { p.rect(l, top - 3f, width, h + 6f, c.edge, 18f); p.rect(l + w * 0.01f, top, width - w * 0.02f, h, c.panel, 15f) }
            GameId.TABLETURF -> { p.rect(l, top - 3f, width, h + 6f, c.edge, 5f); p.rect(l + w * 0.01f, top, width - w * 0.02f, h, c.panel, 4f) }
            else -> {
                p.rect(l, top - 3f, width, h + 6f, c.edge)
                p.rect(l + w * 0.01f, top, width - w * 0.02f, h, c.panel)
            }
        }
        // The title is drawn last so it sits on top of the frame, centered horizontally.
        drawText(title, w / 2f, y, size, c.ink)
    }

    /**
     * `focused` and `primary` are treated the same; either one marks the row as selected. The four
     * pixelPanel games keep the panel fill when selected and only switch the border to accent. All
     * other games fill a selected row with the edge color.
     */
    fun row(p: Painter, id: GameId, label: String, x: Float, y: Float, w: Float, h: Float, focused: Boolean, primary: Boolean, index: Int, drawText: (String, Float, Float, Float, Int) -> Unit) {
        val c = colors(id)
        val selected = focused || primary
        val edge = if (selected) c.accent else c.edge
        val pixelPanel = id in listOf(GameId.JUMP, GameId.RACER, GameId.BALL, GameId.BEATZ)
        val fill = if (selected && !pixelPanel) c.edge else c.panel
        // BEATZ and BEATZ2 use half the height as the radius, which gives pill-shaped ends.
        val radius = when (id) { GameId.OMOK, GameId.CARDS -> 8f; GameId.BEATZ, GameId.BEATZ2 -> h / 2f; GameId.HOPPING, GameId.JUGGLING -> 10f; else -> 2f }
        p.rect(x, y, w, h, edge, radius)
        // The fill is inset 3 units and its radius shrinks by 3, clamped at 0, so it follows the
        // outer curve. With radius 2 it becomes square.
        p.rect(x + 3f, y + 3f, w - 6f, h - 6f, fill, max(0f, radius - 3f))
        when (id) {
            // The icon alternates with the parity of `index`, so neighboring rows show different
            // pieces.
            GameId.OMOK -> p.image(if (index % 2 == 0) "omok-black" else "omok-white", x + 9f, y + h / 2f - 9f, 18f, 18f)
            GameId.CARDS -> p.image("cards-card-back0", x + 10f, y + 8f, 19f, h - 16f)
            GameId.JUMP -> p.rect(x + 10f, y + h / 2f - 3f, 18f, 6f, c.accent)
            GameId.RACER -> { p.rect(x + 9f, y + 9f, 5f, 5f, c.accent); p.rect(x + 16f, y + 9f, 5f, 5f, c.ink); p.rect(x + 9f, y + 16f, 5f, 5f, c.ink); p.rect(x + 16f, y + 16f, 5f, 5f, c.accent) }
            GameId.BALL -> p.circle(x + 20f, y + h / 2f, 9f, c.accent)
            GameId.BEATZ -> p.image(if (index % 2 == 0) "beatz-left" else "beatz-right", x + 8f, y + h / 2f - 10f, 20f, 20f)
            GameId.BEATZ2 -> p.image(if (index % 2 == 0) "beatz2-Tone_A" else "beatz2-Tone_B", x + 7f, y + h / 2f - 11f, 22f, 22f)
            GameId.MINING -> p.image("mining-crystal", x + 11f, y + h / 2f - 10f, 18f, 20f)
            GameId.HOPPING -> p.image("hopping-gem", x + 11f, y + h / 2f - 10f, 18f, 20f)
            GameId.JUGGLING -> p.image("juggling-heart", x + 10f, y + h / 2f - 9f, 19f, 18f)
            GameId.LANDING -> { p.line(x + 10f, y + h / 2f + 6f, x + 20f, y + h / 2f - 6f, c.accent, 2f); p.line(x + 20f, y + h / 2f - 6f, x + 29f, y + h / 2f + 6f, c.accent, 2f) }
            GameId.TABLETURF -> for (i in 0..2) p.rect(x + 11f + (i % 2) * 8f, y + h / 2f - 12f + i * 8f, 7f, 7f, if (i == 1) c.accent else c.edge)
            GameId.PLINKO -> p.image("plinko-gbc-pin", x + 11f, y + h / 2f - 9f, 18f, 18f)
            GameId.FLAPPY -> Unit
        }
        val glyphWidth = if (pixelPanel) 0.68f else 0.55f
        // Estimates the label width as length × glyphWidth × font and solves for the font size
        // that fits w − 48, capped at 17. coerceAtLeast(1) prevents division by zero for an empty
        // label. For example, w = 200 with a 20-char label in a non-pixel panel gives 152 / 11 ≈
        // 13.8; a 10-char label gives 27.6, which is capped to 17.
        val font = min(17f, (w - 48f) / (label.length.coerceAtLeast(1) * glyphWidth))
        // A selected row's text switches to a contrasting slot. OMOK and CARDS, whose fill became
        // edge, use panel; the listed games use back. The pixelPanel games, whose fill stays
        // panel, keep ink.
        val ink = if (!selected) c.ink else when (id) { GameId.OMOK, GameId.CARDS -> c.panel; GameId.BEATZ2, GameId.MINING, GameId.HOPPING, GameId.JUGGLING, GameId.LANDING, GameId.TABLETURF -> c.back; else -> c.ink }
        // The +8 horizontal shift moves the label right, away from the icon. The font·0.34 term
        // adjusts the text's vertical position relative to the row's middle.
        drawText(label, x + w / 2f + 8f, y + h / 2f + font * 0.34f, font, ink)
    }
}
