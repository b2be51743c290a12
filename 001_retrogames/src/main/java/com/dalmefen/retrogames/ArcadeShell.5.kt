package com.dalmefen.retrogames

import kotlin.math.max
import kotlin.math.min

class ArcadeShell {
    private val id: GameId
    private var game: Game? = null
    private var screen = Screen.HOME
    private var selected = 0
    private val wear: Boolean
    private var width = 400f
    private var height = 700f
    private val targets = mutableListOf<HitTarget>()
    private val settings: Settings
    private val onlineView: OnlineView
    private var initialsEditor: ArcadeInitials? = null
    private var toast: String
    private var toastTime = 0f
    private var menuPage = 0
    private var onlineAction: (() -> Unit)? = null

    /**
     * Branch order matters. Menu-touch checks must come before the per-game mappings, and all of
     * them come before the generic split.
     */
    fun touchAction(x: Float, y: Float): Action? =
        when {
              // The bounds come from the last render call, so touches are tested against the size
              // that was last drawn.
              screen != Screen.PLAY || x !in 0f..width || y !in 0f..height -> null
            arcadeMenuTouch -> null
            id == GameId.FLAPPY -> if ((game as? FlappyGame)?.usesMenuTouch == true) null else Action.A
            id == GameId.MINING && settings.touchMode == 2 -> null
            id in listOf(GameId.OMOK, GameId.CARDS, GameId.TABLETURF, GameId.JUGGLING, GameId.PLINKO) -> null
            id == GameId.LANDING -> if (x < width / 2f) Action.L else Action.R
            (game as? BeatzSession)?.usesMenuTouch == true -> null
            id == GameId.BEATZ2 -> if ((game as? Beatz2Session)?.usesMenuTouch == true) null
                else RhythmPresentation.touchAction2(x, y, width, height)
            id == GameId.BEATZ -> if (x < width / 2f) Action.A else Action.B
            gestureControls -> if (x < width / 2f) Action.B else Action.A
            else -> when {
                x < width * .25f -> Action.LEFT
                x < width * .5f -> Action.RIGHT
                x < width * .75f -> Action.B
                else -> Action.A
            }
        }

    private val maple get() = id == GameId.OMOK || id == GameId.CARDS

    private val menuInk get() = when {
        id == GameId.PLINKO -> 0xFF293C31.toInt()
        maple -> 0xFF204D66.toInt()
        else -> 0xFFF6F2E9.toInt()
    }

    private val menuPanel get() = when {
        maple -> 0xFFFFE6B0.toInt()
        id == GameId.PLINKO -> 0xFFF4E6B8.toInt()
        id == GameId.FLAPPY -> 0xFFDED895.toInt()
        id == GameId.RACER -> 0xFF001230.toInt()
        else -> 0xFF302C63.toInt()
    }

    private fun menuText(
        painter: Painter,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        color: Int = menuInk,
        centered: Boolean = true
    ) {
        if (id == GameId.BEATZ2) {
            // Colour channels are scaled to 0..1. The alpha byte is dropped.
            val red = (color shr 16 and 255) / 255f
            val green = (color shr 8 and 255) / 255f
            val blue = (color and 255) / 255f
            val left = if (centered) x else x + OriginalBeatz2Font.measure(value, size) / 2f
            OriginalBeatz2Font.draw(painter, value, left, y, size, Float.MAX_VALUE, red, green, blue)
            return
        }
        if (ClassicPortMenu.applies(id)) {
            val left = if (centered) x else x + value.length * size / 2f
            ClassicPortMenu.text(painter, id, value, left, y - size * 0.5f, size, Float.MAX_VALUE)
            return
        }
        if (RecoveredRaidersMenu.applies(id)) {
            // The text is uppercased before measuring, so the centring uses the same string that
            // is drawn.
            val original = value.uppercase()
            val left = if (centered) x - OriginalRaidersFont.measure(original, size) / 2f else x
            OriginalRaidersFont.draw(painter, original, left, y, size, color = color)
            return
        }
        if (id == GameId.PLINKO) {
            PlinkoArt.text(painter, value.uppercase(), x, y, size, color, centered)
            return
        }
        if (id in listOf(GameId.JUMP, GameId.RACER, GameId.BALL, GameId.BEATZ, GameId.FLAPPY)) {
            val original = value.uppercase()
            // This local shadows the screen width; here it is the advance of one glyph.
            val width = size * .68f
            val left = if (centered) x - original.length * width / 2f else x
            original.forEachIndexed { index, character ->
                val code = (character.code - 0x20).coerceIn(0, 63)
                painter.imageRegion(
                    "classic-font", left + index * width, y - size, width,
                    size, (code % 16) * 10f, (code / 16) * 10f, 10f, 10f
                )
            }
            return
        }
        painter.text(value, x, y, size, color, centered)
    }

    private fun button(
        painter: Painter,
        label: String,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        primary: Boolean = false,
        action: () -> Unit
    ) {
        // A button's index is its position in targets, so selected matches the nth button drawn
        // this frame. The target is added only after drawing (below), which keeps that count equal
        // to this button's index.
        val isSel = selected == targets.size
        val theme = NativeMenuArt.colors(id)
        val text = if (id == GameId.FLAPPY) 0xFF543847.toInt() else theme.ink
        val border = if (isSel || primary) theme.accent else theme.edge
        val radius = when {
            maple -> 5f
            // Half the height gives Beatz buttons fully rounded ends.
            id in listOf(GameId.BEATZ, GameId.BEATZ2) -> h / 2f
            else -> 2f
        }
        painter.rect(x, y, w, h, border, radius)
        // The inner panel is inset 3px, so its radius shrinks by 3 to stay concentric. The clamp
        // turns the default radius of 2 into 0.
        painter.rect(
            x + 3, y + 3, w - 6, h - 6,
            if (id == GameId.FLAPPY) 0xFFB85C2B.toInt() else theme.panel,
            max(0f, radius - 3f)
        )
        if (isSel) painter.rect(x + 7, y + h * 0.5f - 3, 6f, 6f, border)
        // The font size is capped so the label fits inside the 6px border on each side. For
        // example, with w = 100 and "How to play" (11 chars): 88 / 7.59 ≈ 11.6. With w = 200 and
        // "Settings": 188 / 5.52 ≈ 34, so the 16 cap wins. coerceAtLeast(1) avoids dividing by
        // zero on an empty label.
        val size = min(if (wear) 17f else 16f, (w - 12) / (label.length.coerceAtLeast(1) * 0.69f))
        menuText(painter, label, x + w / 2, y + h / 2 + size * .35f, size, text)
        targets.add(HitTarget(x, y, w, h, label, action))
    }

    fun render(p: Painter, w: Float = 400f, h: Float = 700f) {
        width = w
        height = h
        // Hit targets are rebuilt on every render, so only buttons from the current screen can be
        // hit or selected.
        targets.clear()
        p.rect(
            0f, 0f, w, h,
            when {
                id == GameId.PLINKO -> 0xFFD8E0AD.toInt()
                maple -> 0xFFEFD3A1.toInt()
                id == GameId.FLAPPY -> 0xFF70C5CE.toInt()
                else -> 0xFF001230.toInt()
            }
        )
        // && binds tighter than ||, so the background is drawn for the initials editor or for any
        // screen except PLAY and ONLINE. Flappy never gets it.
        if ((initialsEditor != null || screen != Screen.PLAY && screen != Screen.ONLINE) && id != GameId.FLAPPY) {
            NativeMenuArt.background(p, id, w, h)
        }
        if (id == GameId.FLAPPY && initialsEditor != null) {
            p.image("flappy-original-bg_day", 0f, 0f, w, h)
        }
        // The initials editor replaces the whole frame. No screen and no toast is drawn behind it.
        if (initialsEditor != null) {
            renderInitials(p)
            return
        }
        when (screen) {
            Screen.HOME -> home(p)
            Screen.PLAY -> play(p)
            Screen.PAUSE -> if (id == GameId.FLAPPY) flappyPause(p) else if (RecoveredRaidersMenu.applies(id)) {
                menu(
                    p,
                    "PAUSE",
                    listOf(
                        "Resume" to { originalRaidersPauseChoice(0) },
                        "Restart" to { originalRaidersPauseChoice(1) },
                        "Main menu" to { originalRaidersPauseChoice(2) },
                        "Settings" to { open(Screen.SETTINGS) },
                        "How to play" to { open(Screen.HELP) },
                    ) + listOfNotNull(onlineAction?.let { "Online" to it })
                )
            } else {
                val common = listOf(
                    "Resume" to { pauseAction { resumePlay() } },
                    "Settings" to { open(Screen.SETTINGS) },
                    "How to play" to { open(Screen.HELP) }
                ) + (if (id == GameId.PLINKO) emptyList()
                    else listOf("Restart" to { pauseAction { start() } })) + listOf(
                    "Main menu" to {
                        pauseAction(false) {
                            (game as? PlinkoGame)?.onBackground()
                            screen = Screen.HOME
                            // Returning home always starts at the first menu page.
                            menuPage = 0
                        }
                    }
                )
                val specific = when (id) {
                    GameId.BEATZ -> listOf(
                        "Song and mode" to {
                            (game as? BeatzSession)?.showSelection()
                            // The screen goes back to PLAY so the session's selection view is
                            // drawn.
                            screen = Screen.PLAY
                        },
                        "Finish song" to {
                            (game as? BeatzSession)?.finishSong()
                            screen = Screen.PLAY
                        }
                    )
                    GameId.BEATZ2 -> listOf(
                        "Song and mode" to {
                            (game as? Beatz2Session)?.showSelection()
                            screen = Screen.PLAY
                        },
                        "Finish song" to {
                            (game as? Beatz2Session)?.finishSong()
                            screen = Screen.PLAY
                        }
                    )
                    GameId.CARDS -> listOf("Game options" to {
                        (game as? CardsGame)?.openActions()
                        screen = Screen.PLAY
                    })
                    GameId.OMOK -> listOf(
                        "Game options" to {
                            (game as? OmokGame)?.openActions()
                            screen = Screen.PLAY
                        },
                        "Toggle board zoom" to {
                            // The menu entry triggers the same input as pressing B in play.
                            game?.press(Action.B)
                            screen = Screen.PLAY
                        }
                    )
                    // Tableturf move options are hidden once the game is over.
                    GameId.TABLETURF -> if (game?.over == true) emptyList() else listOf(
                        "Game options" to {
                            (game as? TableturfGame)?.openActions()
                            screen = Screen.PLAY
                        },
                        "Rotate card" to {
                            game?.press(Action.B)
                            screen = Screen.PLAY
                        },
                        "Next card" to {
                            game?.press(Action.X)
                            screen = Screen.PLAY
                        },
                        "Pass turn" to {
                            game?.press(Action.Y)
                            screen = Screen.PLAY
                        },
                        "Special attack" to {
                            game?.press(Action.R)
                            screen = Screen.PLAY
                        }
                    )
                    else -> emptyList()
                }
                val extra = onlineAction?.let { "Online" to it }
                menu(p, "Paused", common + listOfNotNull(extra) + specific)
            }
            Screen.SETTINGS -> settings(p)
            Screen.HELP -> help(p)
            Screen.SCORES -> scores(p)
            Screen.RESULT -> result(p)
            Screen.ONLINE -> onlineView.render(p, w, h)
        }
        if (toastTime > 0f && screen != Screen.PLAY) {
            p.rect(w * .18f, h * .47f, w * .64f, 40f, menuPanel)
            menuText(p, toast, w / 2, h * .47f + 25, 10f)
        }
    }
}
