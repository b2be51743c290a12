package com.dalmefen.retrogames

import android.app.Application
import kotlin.math.abs

class ArcadeShell(
    private val app: Application,
    private val id: GameId,
) {
    private val settings = Settings(app, id)
    private val leaderboards = Leaderboards(app)
    private val online = OnlineController(app)
    private val onlineView = OnlineView(online, ::setFeedback)
    private var initialsEditor: ArcadeInitials? = null
    private var initialsRepeat = 0f
    private var runStartingStage = 0
    private var runRecorder: OnlineRunRecorder? = null
    private val onlineFeedback = OnlineFeedback()
    private val input = Input()
    private var screen = Screen.HOME
    private var game: Game? = null
    private var selected = 0
    private var settingPage = 0
    private val soundEvents = mutableListOf(SoundCue(SoundEffect.NONE, false))
    private var calibrateRequested = false
    private var previous = Screen.HOME
    private var mode = "endless"
    private var recorded = false
    private var accumulator = 0f
    private var heldRepeat = 0f
    private var toastTime = 0f
    private var menuPage = 0
    private val raidersPauseDecision = RecoveredRaidersPauseDecision(defaultFocus = 0, rowCount = 2)
    private val raidersMenuRepeat = RecoveredRaidersMenuRepeat()
    private var raidersNavigationScreen: Screen? = null
    private val raidersPauseActions = mutableMapOf<Int, () -> Unit>()
    private val contacts = mutableMapOf<Int, Contact>()
    private var plinkoPointer: Int? = null
    private val sources = mutableMapOf<Action, MutableSet<String>>()
    private val drumSources = mutableMapOf<Action, MutableSet<String>>()
    private val gestures = TouchGestures()
    private var gestureTime = 0.0
    private var hostSuspended = false
    private var resumeAfterHost = false

    fun onHostResume() {
        if (!hostSuspended) return
        hostSuspended = false

        // Play resumes only if this shell paused for the host and the screen is still PAUSE.
        if (resumeAfterHost && screen == Screen.PAUSE) {
            resumePlay()
        }
        resumeAfterHost = false
    }

    private fun resumePlay() {
        (game as? PlinkoGame)?.onForeground()
        screen = Screen.PLAY
        // Plinko never uses tilt (see update), so it is never asked to recalibrate.
        calibrateRequested = id != GameId.PLINKO
    }

    fun pause() {
        if (screen == Screen.PLAY && !raidersResultLocked) {
            (game as? PlinkoGame)?.onBackground()
            menuPage = 0
            screen = Screen.PAUSE
            gestures.cancel()
            resetInput()
            selected = 0
            raidersPauseDecision.reset(resetFocus = true)
            raidersPauseActions.clear()
        }
    }

    val exitsOnBack get() = screen == Screen.HOME && initialsEditor == null

    fun back() {
        if (raidersResultLocked) return
        if (raidersPause) {
            if (!raidersPauseDecision.acceptsCancel) return
            selected = 0
            menuPage = 0
            pauseAction(row = 0, cancel = true) { resumePlay() }
            return
        }
        if (initialsEditor != null) {
            finishInitials(save = false)
            return
        }
        if (screen == Screen.ONLINE) {
            onlineView.back()
            return
        }
        gestures.cancel()
        when (screen) {
            Screen.PLAY -> pause()
            Screen.PAUSE -> resumePlay()
            Screen.SETTINGS, Screen.HELP, Screen.SCORES -> screen = previous
            Screen.RESULT -> screen = Screen.HOME
            Screen.HOME, Screen.ONLINE -> Unit
        }
        selected = 0
        menuPage = 0
        resetInput()
        // If back() left the raiders pause showing, focus moves to its default row.
        if (raidersPause) {
            raidersPauseDecision.focus(raidersPauseFocus)
        }
    }

    /**
     * Saving the current screen lets back() return to it from settings, help or scores.
     */
    private fun open(next: Screen) { previous = screen; screen = next; selected = 0; settingPage = 0; menuPage = 0; resetInput() }

    fun update(delta: Float) {
        if (hostSuspended) return
        online.update()
        onlineView.update()
        onlineFeedback.consume(online.room, screen == Screen.ONLINE).forEach(::setFeedback)
        // Clamping keeps a long stall from flooding the fixed-step loop: a 1 s frame simulates
        // only 0.1 s, at most 12 steps. A negative delta becomes 0.
        var dt = delta.coerceIn(0f, 0.1f)
        toastTime -= dt
        input.useTilt = settings.tilt && id != GameId.PLINKO
        // The sensitivity setting must be 0–2, or the lookup throws.
        input.sensitivity = listOf(0.7f, 1.2f, 1.9f)[settings.sensitivity]
        updateRaidersNavigation(dt)
        if (raidersPause) {
            // A non-null result means the pause choice has committed. The committed row's action
            // is looked up before the map is cleared, so it runs once. The frame then continues
            // with the returned delta instead of the clamped one.
            raidersPauseDecision.update(dt)?.let { injectedDelta ->
                val destination = raidersPauseActions[raidersPauseDecision.committedRow]
                raidersPauseActions.clear()
                destination?.invoke()
                dt = injectedDelta
            }
        }
        initialsEditor?.let {
            initialsRepeat -= dt
            if (initialsRepeat <= 0f && (abs(input.stickX) > .55f || abs(input.stickY) > .55f)) {
                // The larger stick axis wins. Vertical cycles the letter, with a negative stickY
                // giving +1. Horizontal moves the cursor. Each move re-arms a 0.18 s repeat.
                if (abs(input.stickY) > abs(input.stickX)) it.cycle(if (input.stickY < 0) 1 else -1) else it.move(if (input.stickX > 0) 1 else -1)
                initialsRepeat = .18f
            }
            // While initials are being edited, the frame ends here, so the game does not step and
            // the other menus do not move.
            return
        }
        if (screen == Screen.ONLINE) onlineView.axis(input.x, input.y, dt)
        if (screen != Screen.PLAY) { gestures.cancel(); return }
        contacts.forEach { (pointer, contact) ->
            if (contact.miningHold && !contact.moved && contact.action == null) {
                contact.heldFor += dt
                // An unmoved mining-hold contact becomes an A press after 0.30 s. Setting its
                // action stops this from firing again on later frames.
                if (contact.heldFor >= .30f) {
                    contact.action = Action.A
                    press(Action.A, "pointer:$pointer")
                }
            }
        }
        gestureTime += dt.toDouble()
        gestures.update(gestureTime)
        accumulator += dt
        // Fixed 120 Hz simulation step.
        while (accumulator >= 0.008333334f) {
            runRecorder?.beforeStep(input)
            game?.update(0.008333334f, input)
            accumulator -= 0.008333334f
        }
        val session = game as? FlappyGame
        val beatzSession = game as? BeatzSession
        if (id in listOf(GameId.OMOK, GameId.CARDS, GameId.TABLETURF) || session?.usesMenuTouch == true || beatzSession?.usesMenuTouch == true) {
            heldRepeat += dt
            // The repeat timer resets to 0 rather than subtracting, so any time past 0.17 s is
            // dropped. A held axis past 0.5 repeats about every 0.17 s or a little longer.
            if (heldRepeat > .17f) {
                heldRepeat = 0f
                val rhythmSelector = beatzSession?.usesMenuTouch == true
                val xAxis = if (rhythmSelector) input.navigationX else input.x
                val yAxis = if (rhythmSelector) input.navigationY else input.y
                // The recorder sees each synthetic press before the game does, matching the order
                // used for fixed steps.
                if (abs(xAxis) > .5f) (if (xAxis > 0) Action.RIGHT else Action.LEFT).also { run { runRecorder?.press(it); game?.press(it) } }
                if (abs(yAxis) > .5f) (if (yAxis > 0) Action.DOWN else Action.UP).also { run { runRecorder?.press(it); game?.press(it) } }
            }
        }
        game?.let { active ->
            active.drainSoundCues().forEach { cue ->
                setFeedback(cue.effect)
                // soundEvents always has exactly one slot. Each cue overwrites it, so only the
                // last cue of the frame is kept, while every cue still gets feedback.
                soundEvents[soundEvents.lastIndex] = cue
            }
            if (active is MiningGame) mode = active.modeKey
            if (active is HoppingGame) mode = active.modeKey
            if (active is JugglingGame) mode = active.modeKey
            if (active is JumpGame) active.drainRecords().forEach {
                saveScore(mode, it.score)
                runStartingStage = active.stage
            }
            if (active is CardsGame) {
                mode = active.modeKey
                // The card size is persisted only after the size-choice phase is over.
                if (active.phase != CardsGame.Phase.SIZE) settings.selectCardSize(active.selectedSize)
            }
            if (active is TableturfGame) {
                mode = active.modeKey
                settings.tableturfDecks.syncFrom(active.deckLibrary)
                // The opponent selection is not persisted while it is still being chosen.
                if (active.phase != TableturfGame.Phase.OPPONENT) {
                    settings.selectTableturf(active.opponentIndex, active.opponentLevel, active.stageIndex)
                }
            }
            if (active is Beatz2Session) {
                active.drainRecords().forEach { saveScore(it.mode, it.rating) }
                active.takeSelectionChange()?.let { settings.selectBeatz2(it.first, it.second) }
                if (active.consumeRecordsRequest()) {
                    open(Screen.SCORES)
                }
            }
            if (active is BeatzSession) {
                active.drainRecords().forEach { saveScore(it.mode, it.score) }
                active.takeSelectionChange()?.let { settings.selectRhythm(it.first, it.second) }
                if (active.consumeRequest() == BeatzSession.Request.SCORES) {
                    open(Screen.SCORES)
                }
            }
            // The recorded flag saves each round's score once. It is cleared only when Flappy
            // restarts in place or a new start begins.
            if (active.over && !recorded) {
                saveScore(mode, active.score)
                recorded = true
                gestures.cancel()
                // These games show their own end-of-round choices instead of the result screen.
                if (active !is FlappyGame && active !is OmokGame && active !is CardsGame && active !is TableturfGame && active !is MiningGame && active !is HoppingGame && active !is JugglingGame && active !is LandingGame && active !is PlinkoGame) {
                    screen = Screen.RESULT
                }
                resetInput(); selected = 0
            }
            when (active) {
                is FlappyGame -> when (active.consumeRequest()) {
                    FlappyGame.Request.RESTART -> {
                        resetInput()
                        // The seeded best is the first leaderboard entry for this mode, or 0 when
                        // none exist.
                        active.bestScore = leaderboards.entries(id.id, mode).firstOrNull()?.score ?: 0
                        runRecorder?.restartFlappy()
                        // Clearing the accumulator keeps leftover time from the finished round out
                        // of the new one.
                        active.restartRound(); recorded = false; accumulator = 0f
                    }
                    FlappyGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is MiningGame -> when (active.consumeRequest()) {
                    MiningGame.Request.START -> start()
                    MiningGame.Request.HOME -> screen = Screen.HOME
                    MiningGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is HoppingGame -> when (active.consumeRequest()) {
                    HoppingGame.Request.START -> start()
                    HoppingGame.Request.HOME -> screen = Screen.HOME
                    HoppingGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is JugglingGame -> when (active.consumeRequest()) {
                    JugglingGame.Request.START -> start()
                    JugglingGame.Request.HOME -> screen = Screen.HOME
                    JugglingGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is LandingGame -> when (active.consumeRequest()) {
                    LandingGame.Request.START -> start()
                    LandingGame.Request.HOME -> screen = Screen.HOME
                    LandingGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is TableturfGame -> when (active.consumeRequest()) {
                    TableturfGame.Request.START -> start()
                    TableturfGame.Request.SCORES -> open(Screen.SCORES)
                    TableturfGame.Request.HOME -> screen = Screen.HOME
                    null -> Unit
                }
                is CardsGame -> when (active.consumeRequest()) {
                    CardsGame.Request.START -> start()
                    CardsGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is OmokGame -> when (active.consumeRequest()) {
                    OmokGame.Request.START -> start()
                    OmokGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                else -> Unit
            }
        }
    }

    fun resetInput() { plinkoPointer = null; (game as? PlinkoGame)?.pointerCancel(); contacts.clear(); sources.clear(); drumSources.clear(); input.clear(); raidersMenuRepeat.reset(); raidersNavigationScreen = null; onlineView.cancelInput(); runRecorder?.cancel(); game?.cancelInput() }

    fun pressDrum(action: Action, source: String): Boolean {
        if (screen != Screen.PLAY) return false
        val rhythm = game as? BeatzSession
        val rhythmSequel = game as? Beatz2Session
        if (rhythm == null && rhythmSequel == null) return false
        if (rhythm?.usesMenuTouch == true || rhythmSequel?.usesMenuTouch == true) return false
        // If the drum is already held, another source just joins its set and the drum is not
        // pressed again.
        drumSources[action]?.let { it.add(source); return true }
        if (rhythm?.pressDrum(action) != true && rhythmSequel?.pressDrum(action) != true) return false
        // A source is recorded only after one of the sessions accepts the press.
        drumSources[action] = mutableSetOf(source); return true
    }

}
