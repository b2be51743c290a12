/*
 * Turns rhythm-note type codes into upper and lower cue counts, maps touches to actions, and lays
 * out the two-lane field, four touch pads and a five-button selector. It then draws these through
 * a Painter. The layout classes compute every position once, in their constructors, from a
 * 360-unit reference scaled by the smaller screen side, and the drawing functions only read those
 * fields. Each note and pad shape goes through mark, which draws a circle for the upper row or a
 * diamond built from strips for the lower row, then one or two dots.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil
import kotlin.math.min

/**
 * Shared drawing and coordinate helpers for the two rhythm modes: the single-lane notes and the
 * two-lane model with green upper cues, pink lower cues and chords. This object owns geometry,
 * action assignments and colors.
 */
object RhythmPresentation {
    const val GREEN = -0xaa1200
    const val PINK = -0x00cd66

    /**
     * Fill colour that hollows out unfilled shapes and colours the dots on filled ones.
     */
    private const val INK = -0xe8eede

    /**
     * Dot counts per row; 0 means that row gets no mark.
     */
    data class Cue(val upper: Int, val lower: Int)

    /**
     * For example, type 5 gives two upper dots and one lower dot, which note2 draws as a chord on
     * both rows. Any code outside 0..7 throws IllegalStateException.
     */
    fun cue2(type: Int): Cue = when (type) {
        0 -> Cue(upper = 1, lower = 0)
        1 -> Cue(upper = 0, lower = 1)
        2 -> Cue(upper = 2, lower = 0)
        3 -> Cue(upper = 0, lower = 2)
        4 -> Cue(upper = 1, lower = 1)
        5 -> Cue(upper = 2, lower = 1)
        6 -> Cue(upper = 1, lower = 2)
        7 -> Cue(upper = 2, lower = 2)
        else -> error("Unknown source rhythm note $type")
    }

    /**
     * Splits the area into quadrants, with inclusive bounds. For example, with width 800 and
     * height 600, the point (500, 200) has y < 300 and x >= 400, so it gives ZR. A non-positive
     * size, a non-finite coordinate or a point outside the area gives null.
     */
    fun touchAction2(x: Float, y: Float, width: Float, height: Float): Action? {
        if (!(width > 0f && height > 0f && x.isFinite() && y.isFinite() &&
                x in 0f..width && y in 0f..height)) return null
        return when {
            y < height / 2 -> if (x < width / 2) Action.ZL else Action.ZR
            x < width / 2 -> Action.UP
            else -> Action.A
        }
    }

    data class Box(val x: Float, val y: Float, val width: Float, val height: Float) {
        val centerX get() = x + width / 2
        val centerY get() = y + height / 2
        /**
         * Both edges are inclusive, so a point on a shared border counts for whichever box is
         * checked first.
         */
        fun contains(px: Float, py: Float) = px in x..(x + width) && py in y..(y + height)
    }

    class TouchPads2(val width: Float, val height: Float) {
        /**
         * For example, 1080x720 gives unit 2.
         */
        val unit = min(width, height) / 360f
        /**
         * Index order is upper-left, upper-right, lower-left, lower-right, the same order as
         * actions and as the quadrants in touchAction2. With width 720 and unit 2, box 0 is
         * centred at 360 - 164 = 196, so x = 108 and the width is 176.
         */
        val boxes = (0..3).map { index ->
            val cx = width / 2 + if (index % 2 == 0) -82f * unit else 82f * unit
            val cy = height / 2 + if (index < 2) -88f * unit else 88f * unit
            Box(cx - 44f * unit, cy - 28f * unit, 88f * unit, 56f * unit)
        }
        val actions = listOf(Action.ZL, Action.ZR, Action.UP, Action.A)
        val legendY = height / 2 + 125f * unit
        val chordY = height / 2 + 142f * unit
    }

    class Lane2(val width: Float, val height: Float) {
        val unit = min(width, height) / 360f
        val centerY = height * 0.5f
        val rowGap = 40f * unit
        val upperY = centerY - rowGap / 2
        val lowerY = centerY + rowGap / 2
        val radius = 14f * unit
        val hitX = width * 300f / 1280f
        /**
         * Screens at 1.5:1 or wider scale by width alone. Narrower ones take the larger of
         * width/1280 and the smaller side/640; for 720x1280 that is max(0.5625, 1.125) = 1.125.
         */
        val scrollScale = if (width >= height * 1.5f) width / 1280f
            else kotlin.math.max(width / 1280f, min(width, height) / 640f)
        val feedbackY = centerY + rowGap / 2 + 49f * unit
        /**
         * Capped at 83% of the height so the score stays on screen when the lane sits low.
         */
        val scoreY = kotlin.math.min(height * 0.83f, feedbackY + 55f * unit)

        /**
         * Source x of -340 lands exactly on hitX; with scale 1, a source x of 0 lands at hitX +
         * 340.
         */
        fun x(sourceX: Float) = hitX + (sourceX - -340f) * scrollScale
    }

    /** Five boxes on a 360x360 reference coordinate system, centred in the dialogue. */
    class Selector(val width: Float, val height: Float) {
        /**
         * Clamped so unit is never negative; hit also treats 0 as no hit, which avoids dividing by
         * zero.
         */
        val unit = min(width, height).coerceAtLeast(0f) / 360f
        /**
         * left and top centre the scaled 360-unit square in the available area.
         */
        val left = (width - 360f * unit) / 2
        val top = (height - 360f * unit) / 2
        val buttons = listOf(
            Box(54f, 132f, 96f, 48f),
            Box(210f, 132f, 96f, 48f),
            Box(52f, 190f, 256f, 48f),
            Box(66f, 248f, 110f, 48f),
            Box(184f, 248f, 110f, 48f),
        )

        /**
         * Converts a physical point back to reference units and returns the first box that
         * contains it. For example, at 720x720 (unit 2, left 0, top 0), a tap at (140, 300)
         * becomes (70, 150), which is inside button 0.
         */
        fun hit(x: Float, y: Float): Int? {
            if (!(unit > 0f && x.isFinite() && y.isFinite())) return null
            val reference = (x - left) / unit to (y - top) / unit
            return buttons.indexOfFirst { it.contains(reference.first, reference.second) }
                .takeIf { it >= 0 }
        }

        /**
         * Inverse of the mapping in hit, used to place a reference box on screen.
         */
        fun physical(box: Box) = Box(left + box.x * unit, top + box.y * unit,
            box.width * unit, box.height * unit)
    }

    /**
     * The background band covers both rows plus the radius and an 8-unit margin. The hit markers
     * are drawn hollow, 3 units larger than the notes.
     */
    fun lane2(p: Painter, g: Lane2) {
        val top = g.upperY - g.radius - 8 * g.unit
        val bottom = g.lowerY + g.radius + 8 * g.unit
        p.rect(0f, top, g.width, bottom - top, 0xff23152e.toInt())
        p.line(0f, g.upperY, g.width, g.upperY, 0xff375424.toInt(), 2 * g.unit)
        p.line(0f, g.lowerY, g.width, g.lowerY, 0xff5d2449.toInt(), 2 * g.unit)
        p.line(g.hitX, top, g.hitX, bottom, 0xfffaf3df.toInt(), 2 * g.unit)
        mark(p, g.hitX, g.upperY, g.radius + 3 * g.unit, GREEN, 1, false, false)
        mark(p, g.hitX, g.lowerY, g.radius + 3 * g.unit, PINK, 1, true, false)
    }

    fun note2(p: Painter, type: Int, x: Float, g: Lane2) {
        val cue = cue2(type)
        // The connecting line is drawn only for chords, and before the marks so they cover its
        // ends.
        if (cue.upper > 0 && cue.lower > 0) {
            p.line(x, g.upperY, x, g.lowerY, 0xfffaf3df.toInt(), 3 * g.unit)
        }
        if (cue.upper > 0) mark(p, x, g.upperY, g.radius, GREEN, cue.upper, false, true)
        if (cue.lower > 0) mark(p, x, g.lowerY, g.radius, PINK, cue.lower, true, true)
    }

    /**
     * active is read by box index; a missing entry counts as not pressed.
     */
    fun touchPads2(p: Painter, g: TouchPads2, active: List<Boolean>) {
        g.boxes.forEachIndexed { index, pad ->
            val lower = index >= 2
            val color = if (lower) PINK else GREEN
            p.rect(pad.x, pad.y, pad.width, pad.height, color, 7 * g.unit)
            val inner = active.getOrElse(index) { false }
            p.rect(pad.x + g.unit, pad.y + g.unit, pad.width - 2 * g.unit,
                pad.height - 2 * g.unit, if (inner) 0xff45314f.toInt() else
                    (if (lower) 0xff291523 else 0xff192717).toInt(), 6 * g.unit)
            mark(p, pad.centerX, pad.centerY - 8 * g.unit, 10 * g.unit, color,
                1, lower, active.getOrElse(index) { false })
            // Splits the packed colour into red, green and blue floats between 0 and 1 for the
            // font call.
            OriginalBeatz2Font.draw(p, if (lower) "Pink" else "Green", pad.centerX,
                pad.centerY + 20 * g.unit, 11 * g.unit, pad.width - 8 * g.unit,
                (color shr 16 and 0xff) / 255f, (color shr 8 and 0xff) / 255f,
                (color and 0xff) / 255f)
        }
        OriginalBeatz2Font.draw(p, "1 dot: either side", g.width / 2, g.legendY,
            11 * g.unit, 210 * g.unit)
        OriginalBeatz2Font.draw(p, "2 dots: both sides", g.width / 2, g.chordY,
            11 * g.unit, 190 * g.unit)
    }

    /**
     * The ring is 2 units thick whatever heldScale is, because the inner circle is 2 units
     * smaller. Line widths never drop below 1.
     */
    fun lane1(p: Painter, width: Float, height: Float, hitX: Float, y: Float, heldScale: Float) {
        val unit = min(width, height) / 360f
        val half = 23f * unit
        p.rect(0f, y - half, width, half * 2, 0xff192722.toInt())
        p.line(0f, y, width, y, 0xff858190.toInt(), kotlin.math.max(1f, 2 * unit))
        p.line(hitX, y - half, hitX, y + half, 0xfff8f8f8.toInt(), kotlin.math.max(1f, 2 * unit))
        p.circle(hitX, y, 18f * unit * heldScale, 0xfff8f8f8.toInt())
        p.circle(hitX, y, (18f * heldScale - 2) * unit, 0xff192722.toInt())
    }

    /** Draws the two one-lane tap targets: white on the left, yellow on the right. */
    fun touchTargets1(
        p: Painter,
        width: Float,
        height: Float,
        leftHeld: Boolean,
        rightHeld: Boolean,
    ) {
        val unit = min(width, height) / 360f
        val y = height * 0.515f + 60f * unit
        // Side 0 is the left target and uses note type 0; side 1 is the right one and uses type 1.
        repeat(2) { side ->
            val x = width * 0.5f + (if (side == 0) -55f else 55f) * unit
            note1(
                p = p,
                type = side,
                filled = if (side == 0) leftHeld else rightHeld,
                x = x,
                y = y,
                radius = 14f * unit,
                alpha = 1f,
            )
            OriginalBeatzFont.draw(
                p = p,
                text = if (side == 0) "TAP LEFT" else "TAP RIGHT",
                x = x,
                y = y + 27f * unit,
                height = 9f * unit,
                maxWidth = 95f * unit,
            )
        }
    }

    /** Draws a one-lane note: 0 is a white circle, 1 a yellow diamond, 2 both joined by a line. */
    fun note1(p: Painter, type: Int, filled: Boolean, x: Float, y: Float,
        radius: Float, alpha: Float = 1f) {
        // withAlpha keeps the RGB of each colour and replaces only its alpha byte.
        val white = withAlpha(alpha, 0xfff8f8f8.toInt())
        val yellow = withAlpha(alpha, 0xffeeee00.toInt())
        // Types other than 0, 1 and 2 draw nothing.
        when (type) {
            0 -> mark(p, x, y, radius, white, 1, false, filled)
            1 -> mark(p, x, y, radius, yellow, 1, true, filled)
            2 -> {
                // The two shrunken marks sit 0.58 radius either side of the centre, joined by a
                // line with a fixed width of 2.
                p.line(x - radius * .58f, y, x + radius * .58f, y, white, 2f)
                mark(p, x - radius * .58f, y, radius * .66f, white, 1, false, filled)
                mark(p, x + radius * .58f, y, radius * .66f, yellow, 1, true, filled)
            }
        }
    }

    /**
     * The outer shape has radius r + 2. When unfilled, an INK shape of radius r - 2 is drawn over
     * it, leaving an outline 4 wide. Dots use INK on filled shapes and the shape colour on hollow
     * ones, so they always contrast. dots == 1 draws a centre dot; any other value draws two dots.
     */
    private fun mark(p: Painter, x: Float, y: Float, r: Float, color: Int,
        dots: Int, lower: Boolean, filled: Boolean = true) {
        if (lower) {
            diamond(p, x, y, r + 2, color)
            if (!filled) diamond(p, x, y, r - 2, INK)
        } else {
            p.circle(x, y, r + 2, color)
            if (!filled) p.circle(x, y, r - 2, INK)
        }
        val dotColor = if (filled) INK else color
        if (dots == 1) p.circle(x, y, r * .22f, dotColor) else {
            p.circle(x - r * .32f, y, r * .19f, dotColor)
            p.circle(x + r * .32f, y, r * .19f, dotColor)
        }
    }

    private fun diamond(p: Painter, x: Float, y: Float, r: Float, color: Int) {
        // Builds the diamond from horizontal strips, about one per unit of height and at least 4.
        // For example, r = 10 gives 20 rows of height 1, and the top row has dy = -9.5 and a
        // half-width of 0.5. The extra 0.2 of height overlaps the strips so no seams show.
        val rows = kotlin.math.max(4, ceil(r * 2).toInt())
        val rowHeight = r * 2 / rows
        for (row in 0 until rows) {
            val dy = -r + (row + .5f) * rowHeight
            val half = r - kotlin.math.abs(dy)
            p.rect(x - half, y + dy - rowHeight / 2, half * 2,
                rowHeight + .2f, color)
        }
    }

    /**
     * For example, alpha 0.5 gives 127 in the top byte; values outside 0..1 are clamped first.
     */
    private fun withAlpha(alpha: Float, rgb: Int) =
        (alpha.coerceIn(0f, 1f) * 255).toInt() shl 24 or (rgb and 0x00ffffff)
}
