package com.dalmefen.retrogames

import java.util.Locale

class ArcadeShell(
    private val id: GameId,
    private val wear: Boolean,
    private var roundDisplay: Boolean = false,
    private val settings: Settings,
    menuMode: Boolean = false,
) {
    private var menuBackdrop: Game? = null
    private var screen = if (menuMode) Screen.HOME else Screen.COVER
    private var game: Game? = null
    private var selected = 0
    private val targets: MutableList<HitTarget> = mutableListOf()
    private var calibrateRequested = false
    private var previous = Screen.HOME
    private var width = 0f
    private var height = 0f

    private var menuPage = 0
    private var menuPageCount = 0
    private val raidersPauseDecision = RecoveredRaidersPauseDecision()
    private var menuPointerActivation = false

    private fun raidersMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        // While paused, gameplay is drawn underneath. If the panel is hidden, this returns before
        // any targets are added, so nothing can be tapped.
        if (raidersPause) {
            play(p, false)
            if (!raidersPauseDecision.panelVisible) return
        }
        val perPage = if (roundDisplay) 3 else 4
        // Ceiling division with at least one page. For example, 5 options at 4 per page give 2
        // pages, and 0 options still give 1.
        menuPageCount = maxOf(1, (options.size + perPage - 1) / perPage)
        // The option count can shrink between frames, so the stored page is clamped before it is
        // used to slice the options.
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        val g = RecoveredRaidersMenu.layout(width, height, roundDisplay, wear, includeBack || menuPageCount > 1)
        RecoveredRaidersMenu.frame(p, g, title)
        options.drop(menuPage * perPage).take(perPage).forEachIndexed { i, (label, action) ->
            val targetIndex = targets.size
            val actualIndex = menuPage * perPage + i
            // During the pause only the shown text of options 1 and 2 changes. The HitTarget keeps
            // the original label.
            val pauseLabel = if (raidersPause) when (actualIndex) { 1 -> "Retry"; 2 -> "Quit"; else -> label } else label
            RecoveredRaidersMenu.row(p, g, pauseLabel, i, if (raidersPause) raidersPauseDecision.cursorVisible(actualIndex) else selected == targetIndex)
            val activate = {
                if (!raidersPauseLocked || (menuPointerActivation && actualIndex < 3 && raidersPauseDecision.acceptsPointer)) {
                    // The selection moves to this row only when the pause decision is not busy.
                    // The action runs either way.
                    if (raidersPause && !raidersPauseDecision.busy) selected = targetIndex
                    action()
                }
            }
            targets.add(HitTarget(g.x + 5f * g.scale, g.rowY(i), g.width - 10f * g.scale, g.row, label, activate))
        }
        val footer = mutableListOf<Pair<String, () -> Unit>>()
        if (menuPageCount > 1) footer.add("Previous" to {
            // Wraps backwards. For example, on page 0 of 3, (0 + 3 - 1) % 3 = 2.
            menuPage = (menuPage + menuPageCount - 1) % menuPageCount
            selected = 0
            if (raidersPause) raidersPauseDecision.focus(raidersPauseFocus)
        })
        if (includeBack) footer.add("Back" to { back() })
        if (menuPageCount > 1) footer.add("Next ${menuPage + 1}/$menuPageCount" to {
            menuPage = (menuPage + 1) % menuPageCount
            selected = 0
            if (raidersPause) raidersPauseDecision.focus(raidersPauseFocus)
        })
        if (footer.isNotEmpty()) {
            // The footer width is the menu width less a 15-scale margin on each side, split
            // evenly. Three buttons each get a third.
            val bw = (g.width - 30f * g.scale) / footer.size
            footer.forEachIndexed { i, (label, action) ->
                val x = g.x + 15f * g.scale + i * bw
                val shownLabel = if (label == "Previous") "PREV" else label.uppercase(Locale.ROOT)
                RecoveredRaidersMenu.footer(p, g, shownLabel, x, bw, selected == targets.size)
                // Footer buttons have no pointer exception and do nothing while the pause is
                // locked.
                targets.add(HitTarget(x, g.footerY, bw, g.footer, label) { if (!raidersPauseLocked) action() })
            }
        }
    }

    private fun mapleMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        val grid = screen == Screen.HOME || screen == Screen.PAUSE
        // The grid layouts on HOME and PAUSE hold 6 items. List layouts hold 3 on a round display
        // and 4 otherwise.
        val perPage = if (grid) 6 else if (roundDisplay) 3 else 4
        menuPageCount = maxOf(1, (options.size + perPage - 1) / perPage)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        val g = OriginalMapleMenu.layout(width, height, roundDisplay, wear, grid, includeBack || menuPageCount > 1)
        OriginalMapleMenu.frame(p, id, g, title, grid)
        options.drop(menuPage * perPage).take(perPage).forEachIndexed { i, (label, action) ->
            val r = OriginalMapleMenu.rowRect(g, i)
            OriginalMapleMenu.button(p, id, label, r[0], r[1], r[2], r[3], selected == targets.size)
            targets.add(HitTarget(r[0], r[1], r[2], r[3], label, action))
        }
        val footer = mutableListOf<Pair<String, () -> Unit>>()
        if (menuPageCount > 1) footer.add("Previous" to { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 })
        if (includeBack) footer.add("Back" to { back() })
        if (menuPageCount > 1) footer.add("Next ${menuPage + 1}/$menuPageCount" to { menuPage = (menuPage + 1) % menuPageCount; selected = 0 })
        if (footer.isNotEmpty()) {
            val gap = 6f * g.scale
            // Gaps fall only between buttons. With 3 buttons that is 2 gaps taken from rowW before
            // dividing.
            val w = (g.rowW - gap * (footer.size - 1)) / footer.size
            footer.forEachIndexed { i, (name, action) ->
                val x = g.rowX + i * (w + gap)
                OriginalMapleMenu.button(p, id, if (name == "Previous") "Prev" else name, x, g.footerY, w, g.footerH - 4f * g.scale, selected == targets.size)
                targets.add(HitTarget(x, g.footerY, w, g.footerH - 4f * g.scale, name, action))
            }
        }
    }

    private fun classicMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        val perPage = if (roundDisplay) 3 else 4
        menuPageCount = maxOf(1, (options.size + perPage - 1) / perPage)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        val g = ClassicPortMenu.layout(width, height, roundDisplay, wear, includeBack || menuPageCount > 1)
        if (id == GameId.BEATZ) ClassicPortMenu.musicBackdrop(p, width, height, g, settings.rhythmTrack)
        else ((if (previous == Screen.PLAY || screen == Screen.PAUSE) game else null)
            ?: menuBackdrop ?: createGame(id, settings.snapshot(), 0).also { menuBackdrop = it }).renderGameplay(p, width, height)
        ClassicPortMenu.frame(p, id, g, title, width)
        options.drop(menuPage * perPage).take(perPage).forEachIndexed { i, (label, action) ->
            ClassicPortMenu.row(p, id, g, label, i, selected == targets.size)
            targets.add(HitTarget(g.x, g.rowY(i), g.width, g.row, label, action))
        }
        val footer = mutableListOf<Pair<String, () -> Unit>>()
        if (menuPageCount > 1) footer.add("Previous" to { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 })
        if (includeBack) footer.add("Back" to { back() })
        if (menuPageCount > 1) footer.add("Next ${menuPage + 1}/$menuPageCount" to { menuPage = (menuPage + 1) % menuPageCount; selected = 0 })
        if (footer.isNotEmpty()) {
            val w = g.width / footer.size
            footer.forEachIndexed { i, (label, action) ->
                val x = g.x + i * w
                // Any label other than Previous or Back is drawn as the current page counter.
                ClassicPortMenu.footer(p, id, g, if (label == "Previous") "PREV" else if (label == "Back") "BACK" else "NEXT ${menuPage + 1}/$menuPageCount", x, w, selected == targets.size)
                targets.add(HitTarget(x, g.footerY, w, g.footer, label, action))
            }
        }
    }

    private fun beatz2Menu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        val mainHome = screen == Screen.HOME
        val grid = mainHome || screen == Screen.PAUSE
        // Grid screens hold 4 items on a round display and 6 otherwise. List screens hold 3 or 4.
        val perPage = if (grid) if (roundDisplay) 4 else 6 else if (roundDisplay) 3 else 4
        menuPageCount = maxOf(1, (options.size + perPage - 1) / perPage)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        val g = Beatz2Menu.layout(width, height, roundDisplay, wear, grid, mainHome, includeBack || menuPageCount > 1)
        Beatz2Menu.frame(p, g, title, mainHome, width, height)
        options.drop(menuPage * perPage).take(perPage).forEachIndexed { slot, (label, action) ->
            Beatz2Menu.row(p, g, label, slot, selected == targets.size)
            val r = g.rect(slot)
            targets.add(HitTarget(r[0], r[1], r[2], r[3], label, action))
        }
        val footer = mutableListOf<Pair<String, () -> Unit>>()
        if (menuPageCount > 1) footer.add("Previous" to { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 })
        if (includeBack) footer.add("Back" to { back() })
        if (menuPageCount > 1) footer.add("Next ${menuPage + 1}/$menuPageCount" to { menuPage = (menuPage + 1) % menuPageCount; selected = 0 })
        if (footer.isNotEmpty()) {
            val layout = PresentationLayout(width, height, roundDisplay)
            // The footer is narrowed to the row width the layout gives at the footer band, then
            // centred using the screen width.
            val footerWidth = minOf(g.w, layout.rowWidth(g.footerY, g.footerH))
            val w = footerWidth / footer.size
            footer.forEachIndexed { index, (label, action) ->
                val x = (width - footerWidth) / 2f + index * w
                val shown = if (label == "Previous") "PREV" else label.uppercase(Locale.ROOT)
                Beatz2Menu.footer(p, g, shown, x, w, selected == targets.size)
                targets.add(HitTarget(x, g.footerY, w, g.footerH, label, action))
            }
        }
    }

    private fun settings(p: Painter) {
        // There is no else branch, so every GameId needs a title here.
        val title = when (id) { GameId.PLINKO -> "OPTIONS"; GameId.FLAPPY -> "Settings"; GameId.RACER -> "PIT GARAGE"; GameId.BEATZ2 -> "SOUND CHECK"; GameId.MINING -> "DRILL CONSOLE"; GameId.BEATZ -> "SOUND CHECK"; GameId.OMOK -> "BOARD RULES"; GameId.CARDS -> "MATCH SETUP"; GameId.TABLETURF -> "TABLE SETUP"; GameId.JUMP -> "JUMP GEAR"; GameId.BALL -> "ARENA SETUP"; GameId.HOPPING -> "HOP SETUP"; GameId.JUGGLING -> "COURT SETUP"; GameId.LANDING -> "SHIP SYSTEMS" }
        val options = settings.rows(id).map { (index, label) -> label to {
            settings.cycle(index)
            // Turning tilt on through row 3 asks for a fresh calibration.
            if (index == 3 && settings.tilt) calibrateRequested = true
            // Rows 13 and 15 are pushed into the running game so the change shows without
            // restarting it.
            if (index == 13) (game as? FlappyGame)?.referenceRendering = settings.flappyReferenceRendering
            if (index == 15) {
                (game as? BeatzSession)?.sourcePresentation = settings.sourcePresentation
                (game as? Beatz2Session)?.sourcePresentation = settings.sourcePresentation
            }
            setFeedback(1)
        } }
        menu(p, title, options, true)
    }

}
