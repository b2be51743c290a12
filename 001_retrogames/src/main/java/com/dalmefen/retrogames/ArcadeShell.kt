package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

/** Host surface: native UI, persistence, and sound forwarding around a pure [Game]. */
class ArcadeShell(val id: GameId, private val storage: Storage, val wear: Boolean = false, val now: () -> Long) {
    var roundDisplay = wear; val settings = Settings(storage)
    private val miningSoundRandom = if (id == GameId.MINING) RecoveredRaidersSoundRandom(now().toInt()) else null
    private var miningGameRandom: RecoveredMiningSpawn.RandomState? = null
    val leaderboards = Leaderboards(storage)
    val online = OnlineController(id, storage, now)
    val onlineView = OnlineView(online, wear, now)
    /**
     * Stored initials win, then the online nickname, then "AAA".
     */
    var playerInitials = ArcadeInitials.normalize(storage.read("player.initials") ?: storage.read("online.nickname") ?: "AAA")
        private set
    var initialsEditor: ArcadeInitials? = null
        private set
    private var initialsContact: Triple<Int, Float, Float>? = null
    private var initialsMoved = false
    private var initialsRepeat = 0f

    init {
        onlineView.editName = { editInitials() }
    }

    fun editInitials() {
        resetInput()
        initialsEditor = ArcadeInitials(playerInitials)
        initialsContact = null
        initialsRepeat = 0f
    }

    private fun finishInitials(save: Boolean) {
        if (save) initialsEditor?.let {
            playerInitials = it.value
            storage.write("player.initials", playerInitials)
            // It reconnects only when configure reports a change and online play is enabled.
            if (online.configure(online.endpoint, playerInitials) && online.enabled) online.connect()
        }
        initialsEditor = null
        initialsContact = null
        resetInput()
    }

    private var onlinePrevious = Screen.HOME; private var runSeed = 0; private var runStartingStage = 1; private var runRecorder: OnlineRunRecorder? = null; private val onlineFeedback = OnlineFeedback(id)
    private fun onlineMode(key: String) =
        if (id in listOf(GameId.JUMP, GameId.BALL)) "$key-start$runStartingStage" else key
    fun attachOnline(transport: OnlineTransport, prompt: (String, String, Boolean, (String) -> Unit) -> Unit) {
        // PLINKO never gets online play, and the null action hides it.
        if (id == GameId.PLINKO) { onlineAction = null; return }
        online.transport = transport; onlineView.prompt = prompt
        online.tableturfDeck = { settings.tableturfDecks.selectedCards.map { it.number } }
        onlineView.exit = { screen = onlinePrevious; resetInput() }
        onlineAction = {
            onlinePrevious = screen; resetInput()
            online.selectRecordsMode((mode.ifEmpty { settings.modeKey(id) }).let(::onlineMode))
            screen = Screen.ONLINE; onlineView.open()
        }
        if (online.enabled) online.connect()
    }
    private fun saveScore(key: String, score: Int) {
        leaderboards.record(id.id, key, score, now(), playerInitials)
        val modeKey = onlineMode(key)
        online.submit(modeKey, score, runSeed, replay = runRecorder?.snapshot(score))
    }
    val input = Input(); var screen = Screen.HOME; private set
    var game: Game? = null; private set; var selected = 0; private set; var settingPage = 0; private set
    val targets = mutableListOf<HitTarget>()
    private var previous = Screen.HOME
    private val soundEvents = mutableListOf<SoundCue>()
    var feedback: Int = 0
        set(value) { field = value; if (value == 0) soundEvents.clear() else soundEvents.add(SoundCue(value)) }

    fun drainSoundCues(): List<SoundCue> {
        val events = soundEvents.toList()
        // Setting feedback to 0 clears the queue, so the events are copied before that.
        feedback = 0
        return events
    }

    fun drainFeedback(): List<Int> = drainSoundCues().map { it.effect }
    var calibrateRequested = false
    private var mode = ""; private var recorded = false
    private var width = 400f; private var height = 700f
    private var gameLeft = 20f; private var gameTop = 120f; private var gameSize = 360f; private var accumulator = 0f; private var heldRepeat = 0f; private var toast = ""; private var toastTime = 0f
    private var gyroCursor = 0f; private var menuPage = 0; private var menuPageCount = 1
    internal val raidersPauseDecision = RecoveredRaidersPauseDecision()
    private val raidersMenuRepeat = RecoveredRaidersMenuRepeat()
    private var raidersNavigationScreen: Screen? = null
    private var raidersNavigationGame: Game? = null
    private val raidersPauseActions = mutableMapOf<Int, () -> Unit>()
    private var menuPointerActivation = false
    /** Opens the online screen; null when online play is unavailable. */
    var onlineAction: (() -> Unit)? = null
    private val contacts = mutableMapOf<Int, Contact>()
    private var plinkoPointer: Int? = null
    private val sources = mutableMapOf<Action, MutableSet<String>>()
    private val drumSources = mutableMapOf<Action, MutableSet<String>>()
    val gestures = TouchGestures({ game?.press(it) }, { game?.release(it) })
    private var gestureTime = 0.0
    private var hostSuspended = false
    private var resumeAfterHost = false

    private val raidersPause: Boolean get() = screen == Screen.PAUSE && RecoveredRaidersMenu.applies(id)
    private val raidersPauseLocked get() = raidersPause && (!raidersPauseDecision.controlsReady || raidersPauseDecision.busy)
    private val raidersResultLocked get() = screen == Screen.PLAY && when (val active = game) {
        is MiningGame -> active.resultDecision.busy
        is HoppingGame -> active.resultDecision.busy
        is JugglingGame -> active.resultDecision.busy
        is LandingGame -> active.resultDecision.busy
        else -> false
    }

    val handlesRaidersMenuDirections get() =
        raidersPause || (screen == Screen.PLAY && raidersResultMenuTouch)

    private fun prepareRaidersNavigation() {
        val activeScreen = if (handlesRaidersMenuDirections) screen else null
        // The repeat state resets when the screen or game changes, so a direction held on one menu
        // does not auto-repeat on the next.
        if (activeScreen != raidersNavigationScreen || game != raidersNavigationGame) {
            raidersMenuRepeat.reset()
            raidersNavigationScreen = activeScreen
            raidersNavigationGame = game
        }
    }

    private fun raidersMenuDirection(action: Action) {
        if (raidersPause) {
            // Adding targets.size before the modulo keeps the index non-negative when stepping
            // back from 0, and maxOf(1, ...) avoids division by zero when there are no targets.
            // With 4 targets, UP from 0 gives (0 - 1 + 4) % 4 = 3.
            selected = (selected + (if (action == Action.UP || action == Action.LEFT) -1 else 1) + targets.size) % maxOf(1, targets.size)
            raidersPauseDecision.focus(raidersPauseFocus)
        } else {
            runRecorder?.press(action)
            game?.press(action)
        }
    }

    private fun updateRaidersNavigation(dt: Float) {
        prepareRaidersNavigation()
        // Directions are ignored while the initials editor is open or a pause/result choice is locked.
        if (!handlesRaidersMenuDirections || initialsEditor != null ||
            raidersPauseLocked || raidersResultLocked
        ) {
            raidersMenuRepeat.reset()
            return
        }
        // The mask bits are 1 up, 2 down, 4 left and 8 right. A held button or a stick beyond ±0.5
        // sets each bit.
        var mask = 0
        if (Action.UP in input.held || input.y < -.5f) mask = mask or 1
        if (Action.DOWN in input.held || input.y > .5f) mask = mask or 2
        if (Action.LEFT in input.held || input.x < -.5f) mask = mask or 4
        if (Action.RIGHT in input.held || input.x > .5f) mask = mask or 8
        raidersMenuRepeat.update(dt, mask)?.let(::raidersMenuDirection)
    }

    /**
     * The absolute pause row counts earlier pages at 3 rows on a round display and 4 otherwise.
     * Page 1 with selected 2 is row 5 when round and row 6 when not.
     */
    private val raidersPauseFocus get() = menuPage * (if (roundDisplay) 3 else 4) + selected

    private fun pauseAction(
        waitForClose: Boolean = true,
        row: Int = raidersPauseFocus,
        cancel: Boolean = false,
        controller: Boolean = false,
        action: () -> Unit,
    ) {
        // Outside the raiders pause menu, choices run immediately.
        if (!raidersPause) {
            action()
            return
        }
        // The decision may refuse the choice. Accepted actions are parked by row, and input is
        // cleared so the held press does not leak into what follows.
        if (!raidersPauseDecision.select(row, waitForClose, menuPointerActivation, cancel, controller)) return
        raidersPauseActions[row] = action
        resetInput()
    }

    private fun originalRaidersPauseChoice(row: Int, controller: Boolean = false) = when (row) {
        0 -> pauseAction(row = 0, controller = controller) {
            resumePlay()
        }
        1 -> pauseAction(row = 1, controller = controller) {
            start()
        }
        // Returning home passes waitForClose = false, unlike resume and restart.
        2 -> pauseAction(false, 2, controller = controller) {
            screen = Screen.HOME
            menuPage = 0
        }
        else -> Unit
    }

    val simpleTouch get() = id in listOf(GameId.JUMP, GameId.RACER, GameId.BALL, GameId.MINING, GameId.HOPPING)

    private val raidersResultMenuTouch get() =
        (game as? MiningGame)?.usesMenuTouch == true ||
            (game as? HoppingGame)?.usesMenuTouch == true ||
            (game as? JugglingGame)?.usesMenuTouch == true ||
            (game as? LandingGame)?.usesMenuTouch == true

    private val arcadeMenuTouch get() = when (val active = game) {
        is JumpGame -> active.usesMenuTouch
        is RacerGame -> active.usesMenuTouch
        is BallGame -> active.usesMenuTouch
        else -> raidersResultMenuTouch
    }

    val gestureControls get() = simpleTouch && settings.touchMode != 0 && !arcadeMenuTouch

    fun reservesWearDrag(x: Float, y: Float, w: Float, h: Float, round: Boolean): Boolean {
        // Nothing is reserved outside play, off Wear, or for an empty surface.
        if (screen != Screen.PLAY || !wear || w <= 0f || h <= 0f) return false
        val raidersDrag = (game is JugglingGame || game is LandingGame) && !arcadeMenuTouch
        if (game !is PlinkoGame && !raidersDrag && (!gestureControls || settings.touchMode != 2)) return false
        // On a round screen the left edge follows the circle at this row.
        val start = if (round) {
            val inset = abs(y - h / 2); val radius = minOf(w, h) / 2
            // The half chord is sqrt(r² - inset²), so the circle's edge starts at w/2 minus it.
            // For a 400x400 screen and y = 320, inset 120 and r 200 give a half chord of 160, so
            // the edge starts at 40.
            if (inset >= radius) return false; w / 2 - sqrt((radius * radius - inset * inset).toDouble()).toFloat()
        } else 0f
        // A band of 8% of the shorter side past the edge stays unclaimed. In the example above,
        // only x > 72 is reserved.
        return x > start + minOf(w, h) * .08f
    }

    fun inPlayfield(x: Float, y: Float) = screen == Screen.PLAY &&
        x in gameLeft..(gameLeft + gameSize) && y in gameTop..(gameTop + gameSize)

    fun gestureDown(x: Float, y: Float): Boolean {
        // MINING is excluded from tap gestures even in gesture touch mode.
        if (screen == Screen.PLAY && x in 0f..width && y in 0f..height && gestureControls && settings.touchMode == 2 && id != GameId.MINING) {
            gestures.down(gestureTime, Action.A); return true
        }; return false
    }

    fun gestureUp() = gestures.up(gestureTime)
}
