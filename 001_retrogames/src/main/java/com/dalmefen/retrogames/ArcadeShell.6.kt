package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.min

// The ArcadeShell home, pause, flappy, showcase and general menu builders, which lay out option rows,
// footers and hit targets for the current screen.
// Members used here, declared elsewhere in the class:
// fun start(slot: Int = 0)
// private fun resumePlay()
// fun back()
// private fun open(next: Screen)
// fun menuText(painter: Painter, text: String, x: Float, y: Float, size: Float, color: Int, centered: Boolean = false)
// fun play(painter: Painter, showOverlay: Boolean = false)
// private fun raidersMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean)
// private fun mapleMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean)
// private fun classicMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean)
// private fun beatz2Menu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean)
class ArcadeShell(private val id: GameId, private val wear: Boolean) {
    private var screen: Screen = Screen.HOME
    private var selected = 0
    private val targets = mutableListOf<HitTarget>()
    private var width = 360f
    private var height = 640f
    private var menuPage = 0
    private var menuPageCount = 1
    private var onlineAction: (() -> Unit)? = null

    private fun home(p: Painter) {
        menu(
            p, title = id.title,
            options = listOf((if (id == GameId.PLINKO) "Continue" else "Play") to { start() }) +
                (if (id == GameId.PLINKO) emptyList() else listOf("Local records" to { open(Screen.SCORES) })) +
                // The online entry only appears once an online action has been provided.
                listOfNotNull(onlineAction?.let { "Online" to it }) +
                listOf(
                    "Settings" to { open(Screen.SETTINGS) },
                    "How to play" to { open(Screen.HELP) }),
            includeBack = false
        )
    }

    private fun flappyPause(p: Painter) {
        // The game scene is drawn first so the translucent pause overlay sits on top of it.
        play(p)
        val options = listOf(
            "Resume" to { resumePlay() },
            "Records" to { open(Screen.SCORES) },
            "Restart" to { start() },
            "Settings" to { open(Screen.SETTINGS) },
            "How to play" to { open(Screen.HELP) },
            "Main menu" to { screen = Screen.HOME; menuPage = 0 },
        )
        flappyMenu(p, "PAUSED", options, includeBack = false, overGame = true)
    }

    private fun flappyMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean, overGame: Boolean = false) {
        // Layout is drawn in a 400 by 400 design square scaled to the shorter side and centred. On
        // 360 by 640, s = 0.9, ox = 0 and oy = 140.
        val s = min(width, height) / 400f
        val ox = (width - 400f * s) / 2f
        val oy = (height - 400f * s) / 2f
        if (overGame) {
            // Pause keeps the live play scene underneath.
            p.rect(0f, 0f, width, height, 0x990C343B.toInt())
        } else {
            p.image("flappy-original-bg_day", 0f, 0f, width, height)
            // The 336 by 24 land strip is stretched across the full width at 28 design units tall.
            p.imageRegion("flappy-original-land", 0f, height - 28f * s, width, 28f * s, 0f, 0f, 336f, 24f)
        }
        // The home screen fits 5 rows 46 apart, others 4 rows 54 apart. Both keep the last row
        // above their footer row at 345 or 314.
        val capacity = if (screen == Screen.HOME) 5 else 4
        // Ceiling division, so 6 options at 4 per page give (6 + 3) / 4 = 2 pages. The max(1, …)
        // keeps an empty list at one page, so the coerceIn range below never becomes 0..-1.
        menuPageCount = max(1, (options.size + capacity - 1) / capacity)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        p.push(ox, oy, s)
        // Panel: drop shadow, dark frame, light fill and a highlight strip.
        p.rect(73f, 86f, 258f, 249f, 0x6643352B)
        p.rect(69f, 81f, 258f, 249f, 0xFF543847.toInt())
        p.rect(73f, 85f, 250f, 241f, 0xFFF1E9AE.toInt())
        p.rect(80f, 91f, 236f, 4f, 0xFFFFF8C9.toInt())
        if (title == id.title) {
            p.image("flappy-original-title", 111f, 29f, 178f, 48f)
        } else {
            // A section title is printed on a plain band instead of the game's title art.
            p.rect(82f, 42f, 236f, 38f, 0xFF543847.toInt())
            // An empty title counts as one character. "PAUSED" gets the 22 cap, while a
            // 20-character title shrinks to about 16.
            val size = min(22f, 221f / (title.length.coerceAtLeast(1) * 0.68f))
            menuText(p, title, 200f, 69f, size, 0xFFFFF8C9.toInt())
        }
        options.drop(menuPage * capacity).take(capacity).forEachIndexed { index, (label, action) ->
            val y = if (screen == Screen.HOME) 99f + index * 46f else 102f + index * 54f
            // A row is highlighted when selected equals the index this target is about to take, so
            // selection follows draw order: rows first, then footers.
            val selectedRow = selected == targets.size
            p.rect(92f, y + 4f, 216f, 42f, 0xFF996243.toInt())
            p.rect(92f, y, 216f, 42f, if (selectedRow) 0xFFF8D75A.toInt() else 0xFFDF8745.toInt())
            p.rect(96f, y + 4f, 208f, 34f, if (selectedRow) 0xFFA44A24.toInt() else 0xFFC9672B.toInt())
            p.rect(96f, y + 4f, 208f, 3f, 0xFFF4AB62.toInt())
            val icon = when (label) {
                "Resume" -> "flappy-original-button_resume"
                "Records" -> "flappy-original-button_score"
                "Restart" -> "flappy-original-button_resume"
                "Play" -> "flappy-original-button_resume"
                "Local records" -> "flappy-original-button_score"
                "Main menu" -> "flappy-original-button_menu"
                else -> null
            }
            // Only the resume art is drawn beside the label.
            if (icon == "flappy-original-button_resume") {
                p.image(icon, 102f, y + 12f, 16f, 17f)
            }
            val size = min(17f, 190f / (label.length.coerceAtLeast(1) * 0.68f))
            menuText(p, label, 200f, y + 27f, size, 0xFF543847.toInt())
            // The painter transform only affects drawing, so hit targets are converted to screen
            // coordinates by hand.
            targets.add(HitTarget(ox + 92f * s, oy + y * s, 216f * s, 42f * s, label, action))
        }
        fun footer(label: String, x: Float, w: Float, action: () -> Unit) {
            val rowY = if (screen == Screen.HOME) 345f else 314f
            val h = 44f
            val focused = selected == targets.size
            p.rect(x, rowY + 3f, w, h, 0xFF996243.toInt())
            p.rect(x, rowY, w, h, if (focused) 0xFFF8D75A.toInt() else 0xFFDF8745.toInt())
            p.rect(x + 4f, rowY + 4f, w - 8f, h - 8f, if (focused) 0xFFA44A24.toInt() else 0xFFC9672B.toInt())
            p.rect(x + 4f, rowY + 4f, w - 8f, 3f, 0xFFF4AB62.toInt())
            menuText(p, label, x + w / 2f, rowY + 28f, 13f, 0xFF543847.toInt())
            targets.add(HitTarget(ox + x * s, oy + rowY * s, w * s, h * s, label, action))
        }
        if (menuPageCount > 1) {
            // Adding count - 1 before the modulo wraps page 0 back to the last page without going
            // negative. Focus returns to the first target of the new page.
            footer("PREV", 90f, 68f) { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 }
            // On pause, includeBack is false, so the middle footer becomes MENU. This only shows
            // once the six pause options spill onto a second page.
            if (includeBack || screen == Screen.PAUSE) footer(if (includeBack) "BACK" else "MENU", 166f, 68f) { if (includeBack) back() else { screen = Screen.HOME; menuPage = 0 } }
            footer("NEXT", 242f, 68f) { menuPage = (menuPage + 1) % menuPageCount; selected = 0 }
        } else if (includeBack) {
            footer("BACK", 154f, 92f) { back() }
        }
        p.pop()
    }

    private fun showcaseMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        val s = min(width, height) / 400f
        val ox = (width - 400f * s) / 2f
        val oy = (height - 400f * s) / 2f
        val home = screen == Screen.HOME
        val capacity = 4
        menuPageCount = max(1, (options.size + capacity - 1) / capacity)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        p.push(ox, oy, s)
        val colors = NativeMenuArt.colors(id)
        val titleSize = min(25f, 310f / (title.length.coerceAtLeast(1) * 0.65f))
        menuText(p, title, 200f, 57f, titleSize, colors.ink)
        NativeMenuArt.showcase(p, id, 400f, 400f)
        val firstY = if (home) 158f else 163f
        val rowHeight = 36f
        val gap = 5f
        options.drop(menuPage * capacity).take(capacity).forEachIndexed { row, (label, run) ->
            val y = firstY + row * (rowHeight + gap)
            // On wear, a row is narrowed to what the screen shape allows at its height.
            val rowWidth = if (wear) min(310f, PresentationLayout(400f, 400f, true).rowWidth(y, rowHeight)) else 310f
            val x = (400f - rowWidth) / 2f
            NativeMenuArt.row(p, id, label, x, y, rowWidth, rowHeight, selected == targets.size, row == 0 && home, row + menuPage * capacity) { text, cx, cy, size, color -> menuText(p, text, cx, cy, size, color) }
            targets.add(HitTarget(ox + x * s, oy + y * s, rowWidth * s, rowHeight * s, label, run))
        }
        val footer = 337f
        val allowed = if (wear) PresentationLayout(400f, 400f, true).rowWidth(footer, 33f) else 310f
        val footers = (if (menuPageCount > 1) 2 else 0) + if (includeBack) 1 else 0
        if (footers > 0) {
            val gap2 = 4f
            // The footer width is shared evenly with 4-unit gaps. Three footers in 310 give about
            // 100.7 each, placed PREV, BACK, NEXT from left to right.
            val w = (allowed - gap2 * (footers - 1)) / footers
            var x = (400f - allowed) / 2f
            // Draws the short visible text, registers the full label as the target, then advances along the footer.
            fun foot(label: String, visible: String, action: () -> Unit) {
                NativeMenuArt.row(p, id, visible, x, footer, w, 33f, selected == targets.size, false, -1) { text, cx, cy, size, _ -> menuText(p, text, cx, cy, size, colors.ink) }
                targets.add(HitTarget(ox + x * s, oy + footer * s, w * s, 33f * s, label, action))
                x += w + gap2
            }
            if (menuPageCount > 1) foot("Previous", "PREV") { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 }
            if (includeBack) foot("Back", "BACK") { back() }
            // The target label carries the page number, such as "Next 1/3", while only NEXT is
            // drawn.
            if (menuPageCount > 1) foot("Next ${menuPage + 1}/$menuPageCount", "NEXT") { menuPage = (menuPage + 1) % menuPageCount; selected = 0 }
        }
        p.pop()
    }

    private fun menu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean = false) {
        // The first matching menu family wins. Only games outside every family use the showcase or
        // the generic list.
        if (RecoveredRaidersMenu.applies(id)) return raidersMenu(p, title, options, includeBack)
        if (OriginalMapleMenu.applies(id)) return mapleMenu(p, title, options, includeBack)
        if (ClassicPortMenu.applies(id)) return classicMenu(p, title, options, includeBack)
        if (id == GameId.BEATZ2) return beatz2Menu(p, title, options, includeBack)
        if (id == GameId.FLAPPY) return flappyMenu(p, title, options, includeBack)
        if (screen == Screen.HOME || screen == Screen.SETTINGS) return showcaseMenu(p, title, options, includeBack)
        val layout = PresentationLayout(width, height, wear)
        // Here Back is an ordinary option, so it is paged with the rest instead of being a footer.
        val full = options + if (includeBack) listOf("Back" to { back() }) else emptyList()
        menuPageCount = max(1, (full.size + layout.capacity - 1) / layout.capacity)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        val headerSize = min(25f, width * (if (wear) 0.62f else 0.88f) / (title.length.coerceAtLeast(1) * 0.69f))
        NativeMenuArt.heading(p, id, title, width, layout.headerY, headerSize) { text, cx, cy, size, color -> menuText(p, text, cx, cy, size, color) }
        full.drop(menuPage * layout.capacity).take(layout.capacity).forEachIndexed { row, entry ->
            val (label, action) = entry
            val y = layout.listTop + row * (layout.rowHeight + layout.rowGap)
            val rowWidth = layout.rowWidth(y, layout.rowHeight)
            // Rows squeezed too narrow by the screen shape are skipped.
            if (rowWidth > 12f) {
                val x = (width - rowWidth) / 2
                NativeMenuArt.row(p, id, label, x, y, rowWidth, layout.rowHeight, selected == targets.size, false, row + menuPage * layout.capacity) { text, cx, cy, size, color -> menuText(p, text, cx, cy, size, color) }
                // This layout is already in screen coordinates, so targets take x and y unscaled.
                targets.add(HitTarget(x, y, rowWidth, layout.rowHeight, label, action))
            }
        }
        if (menuPageCount > 1) {
            val y = layout.footerY
            val allowed = layout.rowWidth(y, 38f)
            // The two buttons split the allowed width around an 8-unit gap. PREV ends at width / 2
            // - 4 and NEXT starts at width / 2 + 4.
            val rowWidth = (allowed - 8f) / 2
            if (rowWidth > 12f) {
                val x = (width - allowed) / 2
                NativeMenuArt.row(p, id, "PREV", x, y, rowWidth, 38f, selected == targets.size, false, -1) { text, cx, cy, size, color -> menuText(p, text, cx, cy, size, color) }
                targets.add(HitTarget(x, y, rowWidth, 38f, "Previous") { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 })
                val nextX = width / 2 + 4f
                val nextLabel = "Next ${menuPage + 1}/$menuPageCount"
                NativeMenuArt.row(p, id, "NEXT", nextX, y, rowWidth, 38f, selected == targets.size, false, -1) { text, cx, cy, size, color -> menuText(p, text, cx, cy, size, color) }
                targets.add(HitTarget(nextX, y, rowWidth, 38f, nextLabel) { menuPage = (menuPage + 1) % menuPageCount; selected = 0 })
                val pageColors = NativeMenuArt.colors(id)
                // The page indicator sits 57 below the footer but never closer than 13 to the
                // bottom edge.
                menuText(p, "${menuPage + 1}/$menuPageCount", width / 2f, min(height - 13f, y + 57f), 12f, pageColors.ink)
            }
        }
    }

}
