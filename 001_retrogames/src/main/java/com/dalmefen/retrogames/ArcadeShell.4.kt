package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.max

class ArcadeShell(
    private val id: GameId,
    private val wear: Boolean,
    private var roundDisplay: Boolean,
    private val onlineView: OnlineView,
) {
    private var initialsEditor: ArcadeInitials? = null
    private var runRecorder: OnlineRunRecorder? = null
    private val input = Input()
    private var screen = Screen.HOME
    private var game: Game? = null

    private var selected = 0
    private val targets = mutableListOf<HitTarget>()

    private var width = 1f
    private var height = 1f
    private var gameLeft = 0f
    private var gameTop = 0f
    private var gameSize = 1f
    private var heldRepeat = 0f

    private val raidersPauseDecision =
        RecoveredRaidersPauseDecision(savedResume = false, autoPaused = false)
    private val raidersMenuRepeat = RecoveredRaidersMenuRepeat()

    private var menuPointerActivation = false

    /**
     * Sources holding each pressed key; a key is released once its last source
     * lets go. Drum keys are tracked apart from the others.
     */
    private val sources = mutableMapOf<Action, MutableSet<String>>()
    private val drumSources = mutableMapOf<Action, MutableSet<String>>()

/**
 * Returns false when this source held no drum for the action, so the caller can try the ordinary
 * sources. The session is released only after the last source lets go.
 */
fun releaseDrum(action: Action, source: String): Boolean {
        val owners = drumSources[action] ?: return false
        if (!owners.remove(source)) return false
        if (owners.isEmpty()) {
            drumSources.remove(action)
            (game as? BeatzSession)?.releaseDrum(action)
            (game as? Beatz2Session)?.releaseDrum(action)
        }
        return true
    }

    fun press(action: Action, source: String = "default") {
        // While the Raiders pause menu is open, cancel buttons close it and A
        // picks the focused row.
        if (initialsEditor == null && raidersPause && action in listOf(Action.B, Action.BACK, Action.START)) {
            back()
            return
        }
        if (initialsEditor == null && raidersPause && action == Action.A) {
            // While the decision is busy, A acts on the row the controller last focused, not on
            // the live menu focus.
            val chosen = if (raidersPauseDecision.busy) raidersPauseDecision.controllerFocusRow else raidersPauseFocus
            // Only rows 0 to 2 are pause choices. Any other row falls through to normal handling.
            if (chosen in 0..2) {
                // The press is consumed here even when the decision rejects controller input.
                if (raidersPauseDecision.acceptsController) originalRaidersPauseChoice(chosen, controller = true)
                return
            }
        }

        // Locked pause or result states drop every remaining press.
        if (raidersPauseLocked || raidersResultLocked) return
        initialsEditor?.let {
            when (action) {
                Action.UP -> it.cycle(1)
                Action.DOWN -> it.cycle(-1)
                Action.LEFT -> it.move(-1)
                Action.RIGHT -> it.move(1)
                Action.A -> {
                    // A on slot 2 confirms the entry. On any other slot it advances one slot.
                    if (it.slot == 2) finishInitials(true) else it.move(1)
                }
                Action.START -> finishInitials(true)
                Action.B, Action.BACK -> finishInitials(false)
                else -> Unit
            }
            return
        }
        if (screen == Screen.ONLINE) {
            onlineView.press(action)
            return
        }
        if (action == Action.START && screen == Screen.PLAY) {
            val edit = game as? TableturfGame
            // In the edit phase, Start belongs to the game rather than leaving the screen.
            if (edit?.phase == TableturfGame.Phase.EDIT) {
                game?.press(action)
                return
            }
        }
        // During beatz 2 play, Start and Mode go straight to the session.
        if (screen == Screen.PLAY && game is Beatz2Session && (action == Action.START || action == Action.MODE)) {
            game?.press(action)
            return
        }
        // Back and Start otherwise leave the current screen.
        if (action == Action.BACK || action == Action.START) {
            back()
            return
        }
        // A true result means the drum took the press, so it must not reach the held-key path.
        if (screen == Screen.PLAY && game is Beatz2Session && pressDrum(action, source)) return
        // Raiders menu directions are held per source; the first press moves once.
        if (
            handlesRaidersMenuDirections &&
            RecoveredRaidersMenuRepeat.bit(action) != 0
        ) {
            prepareRaidersNavigation()
            // The source is recorded even when the key is already held, so release waits for every
            // source.
            sources.getOrPut(action) { mutableSetOf() }.add(source)
            // add is true only for the first source, so a second source holding the same key does
            // not fire it again.
            if (input.held.add(action)) {
                raidersMenuRepeat.acknowledge(action)
                raidersMenuDirection(action)
            }
        } else {
            if (screen == Screen.PLAY) {
                sources.getOrPut(action) { mutableSetOf() }.add(source)
                if (input.held.add(action)) {
                    runRecorder?.press(action)
                    game?.press(action)
                    // This resets only on that first press, so an extra source does not restart
                    // the timer.
                    heldRepeat = -0.16f
                }
            } else {
                if ((OriginalMapleMenu.applies(id) || id == GameId.BEATZ2) && screen in listOf(Screen.HOME, Screen.PAUSE) &&
                    action in listOf(Action.UP, Action.DOWN, Action.LEFT, Action.RIGHT)) {
                    moveMapleFocus(action)
                    return
                }
                when (action) {
                    // max(1, size) avoids modulo by zero when there are no targets. Example: size
                    // 3, selected 0, UP gives (0 - 1 + 3) % 3 = 2.
                    Action.UP, Action.LEFT -> selected = (selected - 1 + targets.size) % max(1, targets.size)
                    Action.DOWN, Action.RIGHT -> selected = (selected + 1) % max(1, targets.size)
                    Action.A -> targets.getOrNull(selected)?.action?.invoke()
                    Action.B -> back()
                    else -> Unit
                }
                if (raidersPause) {
                    // Keep the decision's focus in step with menu navigation.
                    raidersPauseDecision.focus(raidersPauseFocus)
                }
            }
        }
    }

    /**
     * Move the Maple item focus to the nearest target in the pressed direction
     * rather than the generic row wrap above. With nothing ahead, the choice
     * falls back to position alone.
     */
    private fun moveMapleFocus(action: Action) {
        // With no valid current target, focus resets to the first one.
        val from = targets.getOrNull(selected) ?: run {
            selected = 0
            return
        }
        val horizontal = action == Action.LEFT || action == Action.RIGHT
        val direction = if (action == Action.DOWN || action == Action.RIGHT) 1f else -1f
        val candidates = targets.indices.filter { it != selected }
        // Only targets more than 1 unit ahead along the pressed axis qualify.
        val restricted = candidates.filter {
            (moveMapleFocusAxis(horizontal, targets[it]) -
                moveMapleFocusAxis(horizontal, from)) * direction > 1f
        }
        selected = if (restricted.isNotEmpty()) {
            // Sideways drift costs three times forward distance. Example: 10 ahead and 5 aside
            // scores 15 + 10 = 25, which beats 30 ahead and aligned.
            restricted.minByOrNull { index ->
                val delta = targets[index]
                val offset = abs(moveMapleFocusCross(horizontal, delta) -
                    moveMapleFocusCross(horizontal, from)) * 3f
                val forward = (moveMapleFocusAxis(horizontal, delta) -
                    moveMapleFocusAxis(horizontal, from)) * direction
                offset + forward
            }
        } else {
            // With nothing ahead, focus goes to the target lying farthest back along the axis,
            // which wraps it to the opposite edge.
            candidates.minByOrNull { index ->
                val delta = targets[index]
                val offset = abs(moveMapleFocusCross(horizontal, delta) -
                    moveMapleFocusCross(horizontal, from)) * 3f
                offset + moveMapleFocusAxis(horizontal, delta) * direction
            }
        } ?: selected
    }

    fun release(action: Action, source: String = "default") {
        // For Beatz2, a drum release is consumed first. Otherwise the key falls back to ordinary
        // sources.
        if (game is Beatz2Session && releaseDrum(action, source)) return
        val owners = sources[action] ?: return
        // A source that never pressed this key is ignored.
        if (!owners.remove(source)) return
        if (owners.isEmpty()) {
            sources.remove(action)
            // The game hears the release only when the last source lets go, and only during play.
            if (input.held.remove(action) && screen == Screen.PLAY) {
                runRecorder?.release(action)
                game?.release(action)
            }
        }
    }

    fun click(x: Float, y: Float) {
        // Pointer input is dropped while the pause decision rejects it.
        if (raidersPause && !raidersPauseDecision.acceptsPointer) return
        if (initialsEditor != null) {
            targets.firstOrNull { it.contains(x, y) }?.action?.invoke()
            return
        }
        if (screen == Screen.ONLINE) {
            onlineView.click(x, y); return
        }
        if (screen == Screen.PLAY) {
            when (val current = game) {
                is PlinkoGame -> {
                    // A single click is delivered as a down and an up at the same point.
                    current.pointerDown(x, y, width, height)
                    current.pointerUp(x, y, width, height)
                    return
                }
                is JumpGame -> if (current.usesMenuTouch) {
                    runRecorder?.tapViewport(x, y, width, height)
                    current.tapViewport(x, y, width, height)
                    return
                }
                is CardsGame -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is Beatz2Session -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is BeatzSession -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is FlappyGame -> if (current.usesMenuTouch) {
                    runRecorder?.tapViewport(x, y, width, height)
                    current.tapViewport(x, y, width, height)
                    return
                }
                is OmokGame -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is MiningGame -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is HoppingGame -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is LandingGame -> if (current.usesMenuTouch) {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is JugglingGame -> {
                    current.tapViewport(x, y, width, height)
                    return
                }
                is TableturfGame -> {
                    current.tapViewport(x, y, width, height)
                    return
                }
                else -> Unit
            }
        }
        if (screen == Screen.PLAY && x in gameLeft..(gameLeft + gameSize) &&
            y in gameTop..(gameTop + gameSize)) {
            // This maps to a 360-unit square. Example: gameSize 720 and x = gameLeft + 180 gives
            // gx = 90.
            val gx = (x - gameLeft) * 360 / gameSize
            val gy = (y - gameTop) * 360 / gameSize
            runRecorder?.tap(gx, gy)
            game?.tap(gx, gy)
            return
        }
        val hit = targets.firstOrNull { it.contains(x, y) } ?: return
        // While the pause is locked, only these three entries respond.
        if (raidersPauseLocked && hit.label !in listOf("Resume", "Restart", "Main menu")) return
        // Mark the activation as pointer-driven while the Raiders pause menu runs it.
        if (raidersPause) {
            menuPointerActivation = true
            // finally clears the flag even if the action throws.
            try {
                hit.action()
            } finally {
                menuPointerActivation = false
            }
        } else {
            hit.action()
        }
    }

    private fun moveJugglingPaddle(side: Int, x: Float) {
        // A side outside 0..1 or a zero width is ignored.
        if (screen != Screen.PLAY || width <= 0f || side !in 0..1) return
        val logicalTouch = RaidersLayout(width, height, roundDisplay, wear)
        val pixelToWorld = logicalTouch.worldX(x)
        // Each side keeps its paddle inside its own range in world units.
        val leftMin = 19.6875f
        val leftMax = 154.6875f
        val rightMin = 189.14062f
        val rightMax = 350.85938f
        val position =
            pixelToWorld.coerceIn(if (side == 0) leftMin else rightMin, if (side == 0) leftMax else rightMax)
        (game as? JugglingGame)?.movePaddle(side, position)
    }

    fun dragGame(x: Float, y: Float) {
        // Drags steer juggling only during play and while the menu does not take touches.
        if (screen == Screen.PLAY && !arcadeMenuTouch && y in 0f..height) {
            (game as? JugglingGame)?.tapViewport(x, y, width, height)
        }
    }

}
