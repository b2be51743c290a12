/*
 * Hosts one game chosen by `id`: it keeps the current screen (home, play, pause, settings, help,
 * scores, result, online), routes touch, key, drum and gesture input to the initials editor, the
 * online view, the menus or the active `Game`, and advances the game in fixed 120 Hz steps. Each
 * frame the host calls `update(delta)` and `render(p, w, h)`; `render` clears and rebuilds
 * `targets`, and `click`, A presses and the direction keys act on the targets built in the last
 * frame, so input is only meaningful after at least one render. Menu focus is the shared
 * `selected` index, which each builder compares with `targets.size` just before adding a row.
 * Scores go to `leaderboards` and `online` once per run, and sound cues pile up through the
 * `feedback` setter until the host drains them. The Raiders pause and result decisions can lock
 * input and defer a chosen pause action until `update` commits it.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.min
import kotlin.math.max
import kotlin.ranges.coerceIn
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Host surface: native UI, persistence, and sound forwarding around a pure [Game]. */
internal class ArcadeShell(val id: GameId, private val storage: Storage, val wear: Boolean = false, val now: () -> Long) {
    /**
     * Round presentation starts out equal to the watch flag; settings are read from the same
     * storage used for initials and records.
     */
    var roundDisplay = wear; val settings = Settings(storage)
    /**
     * Only the mining game gets a sound random, seeded from the clock; `start` calls
     * `checkNotNull` on it for `GameId.MINING`, so this must stay non-null for that id.
     */
    private val miningSoundRandom = if (id == GameId.MINING) RecoveredRaidersSoundRandom(now().toInt()) else null
    /**
     * Built by the first mining `start` and then reused, so later runs go on from the same random
     * state instead of reseeding.
     */
    private var miningGameRandom: RecoveredMiningSpawn.RandomState? = null
    val leaderboards = Leaderboards(storage)
    val online = OnlineController(id, storage, now)
    val onlineView = OnlineView(online, wear, now)
    /**
     * Falls back from saved initials to the online nickname and then to "AAA", and always passes
     * through `ArcadeInitials.normalize`.
     */
    var playerInitials = ArcadeInitials.normalize(storage.read("player.initials") ?: storage.read("online.nickname") ?: "AAA")
        private set
    /**
     * Non-null while the initials editor is open; pointer, key, scroll, back and render handlers
     * all check it first and send everything to the editor.
     */
    var initialsEditor: ArcadeInitials? = null
        private set
    /**
     * Pointer id plus the anchor x and y of the finger editing initials; the y anchor moves by 28
     * px for each letter step already applied.
     */
    private var initialsContact: Triple<Int, Float, Float>? = null
    private var initialsMoved = false
    /**
     * Countdown in seconds before the stick may step the editor again; `update` resets it to 0.18
     * after each step.
     */
    private var initialsRepeat = 0f

    init {
        // The online view's name button opens the same initials editor used from the records
        // screen.
        onlineView.editName = { editInitials() }
    }

    fun editInitials() {
        // Input is cleared first so keys or touches held in the previous screen do not keep acting
        // once the editor opens.
        resetInput()
        initialsEditor = ArcadeInitials(playerInitials)
        initialsContact = null
        initialsRepeat = 0f
    }

    /**
     * Closing with `save` stores the edited initials and pushes them to the online side; closing
     * without it drops the edit, and both paths close the editor and clear input.
     */
    private fun finishInitials(save: Boolean) {
        if (save) initialsEditor?.let {
            playerInitials = it.value
            storage.write("player.initials", playerInitials)
            // A reconnect happens only when `configure` reports a change and online play is
            // enabled; with an unchanged nickname nothing reconnects.
            if (online.configure(online.endpoint, playerInitials) && online.enabled) online.connect()
        }
        initialsEditor = null
        initialsContact = null
        resetInput()
    }

    /**
     * `onlinePrevious` is the screen to restore when the online view exits; `runSeed` and
     * `runRecorder` belong to the current run and go out with each online submission;
     * `runStartingStage` feeds the JUMP and BALL mode key.
     */
    private var onlinePrevious = Screen.HOME; private var runSeed = 0; private var runStartingStage = 1; private var runRecorder: OnlineRunRecorder? = null; private val onlineFeedback = OnlineFeedback(id)
    /**
     * JUMP and BALL split records by starting stage: key "k" with starting stage 3 becomes
     * "k-start3"; other games use the key as it is.
     */
    private fun onlineMode(key: String) =
        if (id in listOf(GameId.JUMP, GameId.BALL)) "$key-start$runStartingStage" else key
    /**
     * Plinko never gets an online entry: `onlineAction` is nulled, so every menu that builds its
     * "Online" row from it leaves that row out.
     */
    fun attachOnline(transport: OnlineTransport, prompt: (String, String, Boolean, (String?) -> Unit) -> Unit) {
        if (id == GameId.PLINKO) { onlineAction = null; return }
        online.transport = transport; onlineView.prompt = prompt
        // Supplies the card numbers of the currently selected Tableturf deck each time the online
        // controller asks.
        online.tableturfDeck = { settings.tableturfDecks.selectedCards.map { it.number } }
        onlineView.exit = { screen = onlinePrevious; resetInput() }
        // Remembers where the player came from, picks the records mode from the current run or,
        // before any run, from settings, and then shows the online screen.
        onlineAction = {
            onlinePrevious = screen; resetInput()
            online.selectRecordsMode((mode.ifEmpty { settings.modeKey(id) }).let(::onlineMode))
            screen = Screen.ONLINE; onlineView.open()
        }
        // When online play was already enabled in storage, the connection starts as soon as a
        // transport is attached.
        if (online.enabled) online.connect()
    }
    /**
     * Records locally under the player's initials and submits the same score online with the run
     * seed and a replay snapshot from the current recorder, if any.
     */
    private fun saveScore(key: String, score: Int) {
        leaderboards.record(id.id, key, score, now(), playerInitials)
        online.submit(onlineMode(key), score, runSeed, replay = runRecorder?.snapshot(score))
    }
    /**
     * `screen` is changed only inside this class, through `open`, `start`, `pause`, `back` and the
     * menu actions.
     */
    val input = Input(); var screen = Screen.HOME; private set
    /**
     * `game` stays null until the first `start`; `selected` indexes into `targets`; `settingPage`
     * is reset to 0 by `open`.
     */
    var game: Game? = null; private set; var selected = 0; private set; var settingPage = 0; private set
    /**
     * A game created with seed 0 and kept only to draw behind classic menus when no live run
     * should show there.
     */
    private var menuBackdrop: Game? = null
    /**
     * Rebuilt on every render in drawing order; the index of each entry is what `selected` points
     * at.
     */
    val targets = mutableListOf<HitTarget>()
    /**
     * Screen that was showing when `open` ran; `back` returns to it from settings, help and
     * scores, and `scores` uses it to decide whether the live run's mode key applies.
     */
    private var previous = Screen.HOME
    private val soundEvents = mutableListOf<SoundCue>()
    /**
     * Writing a nonzero effect queues one cue; writing 0 empties the whole queue, so 0 works as a
     * reset and not as a cue.
     */
    var feedback: Int = 0
        set(value) { field = value; if (value == 0) soundEvents.clear() else soundEvents.add(SoundCue(value)) }

    /**
     * Copies the queue before setting `feedback` to 0, because that assignment clears the list.
     */
    fun drainSoundCues(): List<SoundCue> {
        val events = soundEvents.toList()
        feedback = 0
        return events
    }

    /**
     * Same drain, reduced to effect numbers; the queue is empty afterwards.
     */
    fun drainFeedback(): List<Int> = drainSoundCues().map { it.effect }
    /**
     * Raised by `start`, by resuming (for every game except Plinko) and by turning tilt on in
     * settings.
     */
    var calibrateRequested = false
    /**
     * `mode` is the leaderboard key of the current run and is refreshed from some games every
     * update; `recorded` ensures the end-of-run score is saved once.
     */
    private var mode = ""; private var recorded = false
    /**
     * Default size until the first `render` sets the real surface size; hit testing and layout use
     * these values.
     */
    private var width = 400f; private var height = 700f
    /**
     * The playfield square is recomputed by `play`; `accumulator` holds time not yet spent in
     * fixed steps; `heldRepeat` paces direction repeat in menu-driven games; the toast is shown
     * for `toastTime` seconds.
     */
    private var gameLeft = 20f; private var gameTop = 120f; private var gameSize = 360f; private var accumulator = 0f; private var heldRepeat = 0f; private var toast = ""; private var toastTime = 0f
    /**
     * `menuPage` and `menuPageCount` are written by whichever menu builder ran last and read by
     * scrolling and focus math.
     */
    private var gyroCursor = 0f; private var menuPage = 0; private var menuPageCount = 1
    /**
     * Decides when the Raiders pause menu may take input and which row a choice commits to.
     */
    internal val raidersPauseDecision = RecoveredRaidersPauseDecision()
    private val raidersMenuRepeat = RecoveredRaidersMenuRepeat()
    private var raidersNavigationScreen: Screen? = null
    private var raidersNavigationGame: Game? = null
    /**
     * Action chosen per pause row; it waits here until the pause decision commits and `update`
     * runs it.
     */
    private val raidersPauseActions = mutableMapOf<Int, () -> Unit>()
    /**
     * True only while `click` runs a Raiders pause row, so row handlers can tell a pointer choice
     * from a controller one.
     */
    private var menuPointerActivation = false
    /** Opens the online screen; null when online play is unavailable. */
    var onlineAction: (() -> Unit)? = null
    /**
     * One entry per pointer id from down to up or cancel.
     */
    private val contacts = mutableMapOf<Int, Contact>()
    /**
     * Pointer currently driving Plinko; other pointers are ignored until this one lifts or is
     * cancelled.
     */
    private var plinkoPointer: Int? = null
    /**
     * Sources holding each pressed key; a key is released once its last source
     * lets go. Drum keys are tracked apart from the others.
     */
    private val sources = mutableMapOf<Action, MutableSet<String>>()
    private val drumSources = mutableMapOf<Action, MutableSet<String>>()
    /**
     * Gesture presses and releases go straight to the game, not through the run recorder.
     */
    val gestures = TouchGestures({ game?.press(it) }, { game?.release(it) })
    /**
     * Gesture clock in seconds; it advances only during play updates.
     */
    private var gestureTime = 0.0
    /**
     * While set, `update` does nothing and a repeated host pause is ignored.
     */
    private var hostSuspended = false
    /**
     * Whether the next host resume should leave the pause screen on its own.
     */
    private var resumeAfterHost = false

    private val raidersPause: Boolean get() = screen == Screen.PAUSE && RecoveredRaidersMenu.applies(id)
    /**
     * The pause menu is locked until its controls are ready and again while a choice is being
     * carried out.
     */
    private val raidersPauseLocked get() = raidersPause && (!raidersPauseDecision.controlsReady || raidersPauseDecision.busy)
    /**
     * Locked only in play, and only while one of the four Raiders games is busy with its own
     * result choice.
     */
    private val raidersResultLocked get() = screen == Screen.PLAY && when (val active = game) {
        is MiningGame -> active.resultDecision.busy
        is HoppingGame -> active.resultDecision.busy
        is JugglingGame -> active.resultDecision.busy
        is LandingGame -> active.resultDecision.busy
        else -> false
    }

    /**
     * True on the Raiders pause screen, or in play when one of those games shows its result menu.
     */
    val handlesRaidersMenuDirections get() =
        raidersPause || (screen == Screen.PLAY && raidersResultMenuTouch)

    /**
     * Resets the direction repeat whenever the screen or game that owns menu directions changes,
     * so a direction held across the switch does not fire at once in the new context.
     */
    private fun prepareRaidersNavigation() {
        val activeScreen = if (handlesRaidersMenuDirections) screen else null
        if (activeScreen != raidersNavigationScreen || game != raidersNavigationGame) {
            raidersMenuRepeat.reset()
            raidersNavigationScreen = activeScreen
            raidersNavigationGame = game
        }
    }

    /**
     * On the pause menu, up and left step back and the rest step forward with wrap-around: with 5
     * targets, UP from 0 gives (0 - 1 + 5) % 5 = 4. Otherwise the direction goes to the game's
     * result menu through the recorder.
     */
    private fun raidersMenuDirection(action: Action) {
        if (raidersPause) {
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
        // Bits 1, 2, 4 and 8 stand for up, down, left and right, taken from held keys or from the
        // analog axes beyond 0.5.
        var mask = 0
        if (Action.UP in input.held || input.y < -.5f) mask = mask or 1
        if (Action.DOWN in input.held || input.y > .5f) mask = mask or 2
        if (Action.LEFT in input.held || input.x < -.5f) mask = mask or 4
        if (Action.RIGHT in input.held || input.x > .5f) mask = mask or 8
        // The repeat helper returns a direction only when it should fire now, and that direction
        // is applied once.
        raidersMenuRepeat.update(dt, mask)?.let(::raidersMenuDirection)
    }

    /**
     * Absolute row across pages: per-page count is 3 on round displays and 4 otherwise, matching
     * `raidersMenu`; page 1, row 2 on a round display gives 5.
     */
    private val raidersPauseFocus get() = menuPage * (if (roundDisplay) 3 else 4) + selected

    /**
     * Outside the Raiders pause the action runs at once; inside it, the decision must accept the
     * row first, and the action is stored to run later in `update` when the decision commits.
     */
    private fun pauseAction(
        waitForClose: Boolean = true,
        row: Int = raidersPauseFocus,
        cancel: Boolean = false,
        controller: Boolean = false,
        action: () -> Unit,
    ) {
        if (!raidersPause) {
            action()
            return
        }
        // A refused choice leaves the stored actions and input untouched.
        if (!raidersPauseDecision.select(row, waitForClose, menuPointerActivation, cancel, controller)) return
        raidersPauseActions[row] = action
        // Clears input so the press that chose the row does not reach the game after the menu
        // closes.
        resetInput()
    }

    /**
     * Rows 0, 1 and 2 are resume, restart and main menu, in the order the Raiders pause menu lists
     * them; only the main-menu row passes `waitForClose = false`.
     */
    private fun originalRaidersPauseChoice(row: Int, controller: Boolean = false) = when (row) {
        0 -> pauseAction(row = 0, controller = controller) {
            resumePlay()
        }
        1 -> pauseAction(row = 1, controller = controller) {
            start()
        }
        2 -> pauseAction(false, 2, controller = controller) {
            screen = Screen.HOME
            menuPage = 0
        }
        else -> Unit
    }

    /**
     * Games that share drag-to-steer and hold-for-action touch handling.
     */
    val simpleTouch get() = id in listOf(GameId.JUMP, GameId.RACER, GameId.BALL, GameId.MINING, GameId.HOPPING)

    private val raidersResultMenuTouch get() =
        (game as? MiningGame)?.usesMenuTouch == true ||
            (game as? HoppingGame)?.usesMenuTouch == true ||
            (game as? JugglingGame)?.usesMenuTouch == true ||
            (game as? LandingGame)?.usesMenuTouch == true

    /**
     * True while the active game's own menu takes touches; touch steering, gestures and zones then
     * step aside.
     */
    private val arcadeMenuTouch get() = when (val active = game) {
        is JumpGame -> active.usesMenuTouch
        is RacerGame -> active.usesMenuTouch
        is BallGame -> active.usesMenuTouch
        else -> raidersResultMenuTouch
    }

    /**
     * Gestures need a simple-touch game, a nonzero touch mode and no game menu taking touches.
     */
    val gestureControls get() = simpleTouch && settings.touchMode != 0 && !arcadeMenuTouch

    /**
     * Tells the watch host whether a drag in play belongs to the game; Plinko, Juggling and
     * Landing without a menu, or gesture controls in touch mode 2, qualify, except in a strip near
     * the left edge.
     */
    fun reservesWearDrag(x: Float, y: Float, w: Float, h: Float, round: Boolean): Boolean {
        if (screen != Screen.PLAY || !wear || w <= 0f || h <= 0f) return false
        val raidersDrag = (game is JugglingGame || game is LandingGame) && !arcadeMenuTouch
        if (game !is PlinkoGame && !raidersDrag && (!gestureControls || settings.touchMode != 2)) return false
        // On a round screen the left edge follows the circle at this row.
        val start = if (round) {
            // Row offset from the centre against the circle's radius: with w = h = 400, y = 360
            // gives inset 160 and start 200 - sqrt(200² - 160²) = 80, so x must exceed 80 + 32 =
            // 112; rows outside the circle are never reserved.
            val inset = abs(y - h / 2); val radius = minOf(w, h) / 2
            if (inset >= radius) return false; w / 2 - sqrt((radius * radius - inset * inset).toDouble()).toFloat()
        } else 0f
        return x > start + minOf(w, h) * .08f
    }

    /**
     * Only true in play, for points inside the centred square set by `play`.
     */
    fun inPlayfield(x: Float, y: Float) = screen == Screen.PLAY &&
        x in gameLeft..(gameLeft + gameSize) && y in gameTop..(gameTop + gameSize)

    /**
     * Starts an A gesture for any in-bounds touch during play in touch mode 2, except in Mining;
     * returns whether the touch was taken.
     */
    fun gestureDown(x: Float, y: Float): Boolean {
        if (screen == Screen.PLAY && x in 0f..width && y in 0f..height && gestureControls && settings.touchMode == 2 && id != GameId.MINING) {
            gestures.down(gestureTime, Action.A); return true
        }; return false
    }

    /**
     * Ends the current gesture at the gesture clock's time.
     */
    fun gestureUp() = gestures.up(gestureTime)

  fun cancelGestures() { gestures.cancel() }

  /**
   * Routing order matters: the initials editor, then the online view, then the pause and result
   * gates, then Plinko, Juggling and finally the general zone logic.
   */
  fun pointerDown(pointer: Int, x: Float, y: Float, secondary: Boolean = false) {
    if (initialsEditor != null) {
      initialsContact = Triple(pointer, x, y)
      initialsMoved = false
      selectInitialAt(x, y)
      return
    }
    if (screen == Screen.ONLINE) { onlineView.pointerDown(pointer, x, y); return }
    // A repeated down on the same pointer replaces its previous contact.
    pointerCancel(pointer)
    if (raidersPause && !raidersPauseDecision.acceptsPointer) return
    val model = game
    // When a Raiders game has ended in play, a touch can only pick from its result menu; with no
    // such menu it does nothing.
    if (screen == Screen.PLAY && RecoveredRaidersMenu.applies(id) && model?.over == true) {
      if (raidersResultMenuTouch) click(x, y)
      return
    }
    // While paused, only the pause-menu rows act on a touch.
    if (raidersPause) {
      // Matches by label, so these rows keep working when the Raiders menu draws them under
      // shorter names.
      val onPauseRow = targets.any { it.label in listOf("Resume", "Restart", "Main menu") && it.contains(x, y) }
      if (onPauseRow) { click(x, y); return }
    }
    if (raidersPauseLocked) return
    if (screen == Screen.PLAY && game is PlinkoGame) {
      // Only the first finger drives Plinko; later fingers are ignored until it lifts.
      if (plinkoPointer == null) {
        plinkoPointer = pointer
        (game as PlinkoGame).pointerDown(x, y, width, height)
      }
      return
    }
    if (screen == Screen.PLAY && id == GameId.JUGGLING && !arcadeMenuTouch) {
      // Each half of the screen is one paddle; the left half is side 0.
      val side = if (x < width / 2f) 0 else 1
      // A side already owned by another contact leaves this one unassigned (-1).
      val assignedSide = if (contacts.values.any { it.jugglingSide == side }) -1 else side
      contacts[pointer] = Contact(x, y, null, false, false, jugglingSide = assignedSide)
      // Side -1 falls outside 0..1, so an unassigned contact does not move any paddle.
      moveJugglingPaddle(assignedSide, x)
      return
    }
    val steering = screen == Screen.PLAY && simpleTouch && !arcadeMenuTouch &&
      settings.touchMode == 2
    val mining = steering && id == GameId.MINING
    // Only the first primary contact steers; later or secondary contacts take a button instead.
    val ownsSteering = steering && !secondary && contacts.values.none { it.steering }
    // Examples: in Mining the first steering finger gets no zone, since `update` turns a still
    // hold into A after 0.3 s, while a second finger presses A at once; a secondary button in play
    // gives B; in Racer the first finger takes A and any later one B.
    val zone = when {
      mining && (secondary || !ownsSteering) -> Action.A
      mining -> null
      secondary && screen == Screen.PLAY -> Action.B
      steering && id == GameId.RACER ->
        if (contacts.values.any { it.action == Action.A }) Action.B else if (steering) Action.A else touchAction(x, y)
      else -> if (steering) Action.A else touchAction(x, y)
    }
    // Touches that start outside play are marked as menu contacts, so moves don't steer and
    // lifting can swipe pages.
    contacts[pointer] = Contact(x, y, zone, ownsSteering, screen != Screen.PLAY, miningHold = mining && ownsSteering)
    // The per-pointer source lets `release` drop exactly this finger's hold while keys or other
    // fingers keep the same action down.
    if (zone != null) press(zone, "pointer:$pointer")
  }

  fun pointerMove(pointer: Int, x: Float, y: Float) {
    // Dragging up 28 px cycles the letter by one; the anchor moves by the steps applied so the
    // rest carries: from y 300 to 240 gives 2 steps and a new anchor of 244.
    if (initialsEditor != null) { val start = initialsContact; if (start == null || start.first != pointer) return
      val steps = ((start.third - y) / 28f).toInt()
      if (steps != 0) {
        initialsEditor?.cycle(steps)
        initialsContact = Triple(pointer, start.second, start.third - steps * 28f)
        initialsMoved = true
      }
      return
    }
    if (screen == Screen.ONLINE) { onlineView.pointerMove(pointer, x, y); return }
    if (screen == Screen.PLAY && game is PlinkoGame) {
      if (plinkoPointer == pointer) (game as PlinkoGame).pointerMove(x, y, width, height)
      return
    }
    val contact = contacts[pointer] ?: return
    // A juggling contact only drives its paddle.
    contact.jugglingSide?.let { moveJugglingPaddle(it, x); return }
    // Movement past 6 px for a mining hold, or 12 px for anything else, marks the contact as moved
    // for good.
    if (Math.hypot((x - contact.x).toDouble(), (y - contact.y).toDouble()).toFloat() > if (contact.miningHold) 6f else 12f) contact.moved = true
    // Moving a mining hold releases its fire.
    if (contact.miningHold && contact.moved && contact.action != null) {
      release(Action.A, "pointer:$pointer")
      contact.action = null
    }
    // Menu contacts do nothing while moving; `pointerUp` decides between swipe and tap.
    if (contact.menu) return
    // Steering is the offset from the down point over 64 px, clamped: 32 px right gives 0.5.
    if (contact.steering) { input.touchX = ((x - contact.x) / 64f).coerceIn(-1f, 1f); return }
    val omok = game as? OmokGame
    // On a watch during Omok play, a drag that started without an action steps the board cursor.
    if (wear && omok != null && omok.phase == OmokGame.Phase.PLAY && contact.action == null) {
      // Drags step the cursor one cell per 24 px.
      while (Math.abs(x - contact.lastX) >= 24f) { val s = if (x > contact.lastX) 1 else -1; omok.press(if (s > 0) Action.RIGHT else Action.LEFT); contact.lastX += s * 24f }
      while (Math.abs(y - contact.lastY) >= 24f) { val s = if (y > contact.lastY) 1 else -1; omok.press(if (s > 0) Action.DOWN else Action.UP); contact.lastY += s * 24f }
    } else if (contact.action == null) dragGame(x, y)
  }

  /**
   * Mirrors `pointerDown` routing; only here can a touch end in a tap or a page swipe.
   */
  fun pointerUp(pointer: Int, x: Float, y: Float) {
    if (initialsEditor != null) {
      // Lifting without having dragged counts as a tap on the editor's buttons or letters.
      initialsContact?.let { if (it.first == pointer) { if (!initialsMoved) click(x, y); initialsContact = null } }
      return
    }
    if (screen == Screen.ONLINE) { onlineView.pointerUp(pointer, x, y); return }
    if (screen == Screen.PLAY && game is PlinkoGame) {
      if (plinkoPointer == pointer) { plinkoPointer = null; (game as PlinkoGame).pointerUp(x, y, width, height) }
      return
    }
    val contact = contacts.remove(pointer) ?: return
    // Juggling contacts only move paddles, so lifting needs nothing more.
    if (contact.jugglingSide != null) return
    contact.action?.let { release(it, "pointer:$pointer") }
    if (contact.steering) input.touchX = 0f
    // A mining hold never becomes a tap.
    if (contact.miningHold) return
    // Swiping a menu more than 35 px up goes to the next page and down to the previous one: down
    // at 400 and up at 350 calls `scrollMenu(1)`.
    if (contact.menu && Math.abs(y - contact.y) > 35f) { scrollMenu(if (y < contact.y) 1 else -1); return }
    // A tap needs no action, no recorded movement and an end within 18 px of the start.
    if (contact.action == null && !contact.moved && Math.hypot((x - contact.x).toDouble(), (y - contact.y).toDouble()).toFloat() < 18f) click(x, y)
  }

  /**
   * Same cleanup as lifting, but never taps, swipes or ends a drag in the game.
   */
  fun pointerCancel(pointer: Int) {
    if (initialsEditor != null) {
      initialsContact?.let { if (it.first == pointer) initialsContact = null }
      return
    }
    if (screen == Screen.ONLINE) { onlineView.pointerCancel(pointer); return }
    // Cancelling the Plinko pointer also tells the Plinko game so it can drop its pointer state.
    if (plinkoPointer == pointer) { plinkoPointer = null; (game as? PlinkoGame)?.pointerCancel(); return }
    val contact = contacts.remove(pointer) ?: return
    contact.action?.let { release(it, "pointer:$pointer") }
    if (contact.steering) input.touchX = 0f
  }

  /**
   * Unlike the PREV and NEXT footers, which wrap, scrolling stops at the first and last page: with
   * 3 pages on page 2, scrolling forward stays on 2.
   */
  fun scrollMenu(direction: Int) {
    if (raidersPauseLocked) return
    if (initialsEditor != null) { initialsEditor?.cycle(direction); return }
    if (screen == Screen.ONLINE) { onlineView.scroll(direction); return }
    if (screen == Screen.PLAY) return
    // `menuPageCount` comes from the last menu drawn, so scrolling before any render only ever
    // reaches page 0.
    menuPage = (menuPage + direction).coerceIn(0, Math.max(0, menuPageCount - 1))
    selected = 0
    if (raidersPause) raidersPauseDecision.focus(raidersPauseFocus)
  }

  val isPlaying get() = screen == Screen.PLAY
  /** Scale of the presented surface for the current screen. */
  fun presentationScale(w: Float, h: Float): Float = when {
    initialsEditor != null -> min(w / 400f, h / 360f)
    !isPlaying && !wear -> min(w / 400f, h / 700f)
    else -> w / 400f
  }
  /** Active rhythm song, whether inside a session or standalone. */
  val rhythmGame: BeatzGame? get() = (game as? BeatzSession)?.song ?: game as? BeatzGame
  /**
   * Both are null when no rhythm song is active.
   */
  val rhythmTime: Float? get() = rhythmGame?.songTime
  val rhythmBpm: Float? get() = rhythmGame?.bpm

  /**
   * Shown for three seconds, and only on screens other than play.
   */
  fun message(text: String) { toast = text; toastTime = 3f }

  /** Best stored squidBeatz2 rating for the song and mode, 0 when none. */
  private fun ratingFor(song: Int, mode: Int) = leaderboards.entries(id.id, Beatz2Session.key(song, mode)).firstOrNull()?.score ?: 0

  /**
   * Order matters: pending pause choices and input are dropped before the new game exists, so
   * nothing from the last run reaches it; screen state, a fresh recorder and the previous best are
   * set after.
   */
  fun start(seed: Int = now().toInt()) {
    raidersPauseActions.clear(); raidersPauseDecision.reset()
    (game as? PlinkoGame)?.onBackground()
    runSeed = seed
    gestures.cancel()
    resetInput()
    game = when (id) {
      // The mining random state is seeded once and kept across later runs.
      GameId.MINING -> {
        val gameRandom = miningGameRandom ?: RecoveredMiningSpawn.RandomState.fromSeed(seed).also {
          miningGameRandom = it
        }
        // The first mining seed decides the shared game random; later seeds only reach the game's
        // own constructor.
        MiningGame(settings.snapshot(), seed, checkNotNull(miningSoundRandom), gameRandom)
      }
      GameId.PLINKO -> PlinkoGame(settings.snapshot(), seed, storage, now)
      else -> createGame(id, settings.snapshot(), seed)
    }
    // Taken from settings at start; games that report their own mode key overwrite it during
    // updates.
    mode = settings.modeKey(id)
    screen = Screen.PLAY; selected = 0; menuPage = 0; recorded = false; accumulator = 0f; runStartingStage = 1; runRecorder = OnlineRunRecorder(id, seed)
    // Top stored score for this mode, never below 0, and 0 when the board is empty.
    val priorBest = leaderboards.entries(id.id, mode).firstOrNull()?.score?.coerceAtLeast(0) ?: 0
    when (val model = game) {
      is MiningGame -> model.priorBestScore = priorBest
      is HoppingGame -> model.priorBestScore = priorBest
      is JugglingGame -> model.priorBestScore = priorBest
      is LandingGame -> model.priorBestScore = priorBest
    }
    (game as? FlappyGame)?.setBestScore(leaderboards.entries(id.id, mode).firstOrNull()?.score ?: 0)
    (game as? Beatz2Session)?.bestRating = { song, difficulty -> ratingFor(song, difficulty) }
    (game as? TableturfGame)?.roundPresentation = wear
    // On a watch, Omok starts with one B press, the same press its pause menu calls "Toggle board
    // zoom".
    if (wear && game is OmokGame) game?.press(Action.B)
    calibrateRequested = true
  }

  /** Pauses the run once while the host is in the background and drops queued feedback. */
  fun onHostPause() {
    if (hostSuspended) return
    hostSuspended = true
    // Only Plinko and Flappy's title screen return to play when the host comes back; everything
    // else stays paused.
    resumeAfterHost = screen == Screen.PLAY && (
      id == GameId.PLINKO || (game as? FlappyGame)?.isTitle == true)
    (game as? PlinkoGame)?.onBackground()
    pause()
    // Sound queued while leaving is thrown away, both here and inside the game.
    drainFeedback()
    game?.drainFeedback()
  }

    /**
     * Does nothing unless a host pause came first; resumes only if the pause screen is still
     * showing, since the player may have moved on.
     */
    fun onHostResume() {
        if (!hostSuspended) return
        hostSuspended = false

        if (resumeAfterHost && screen == Screen.PAUSE) {
            resumePlay()
        }
        resumeAfterHost = false
    }

    private fun resumePlay() {
        (game as? PlinkoGame)?.onForeground()
        screen = Screen.PLAY
        // Asks for sensor calibration on every resume except Plinko, which writes false.
        calibrateRequested = id != GameId.PLINKO
    }

    /**
     * Only pauses from play, and never while a Raiders result choice is in progress.
     */
    fun pause() {
        if (screen == Screen.PLAY && !raidersResultLocked) {
            (game as? PlinkoGame)?.onBackground()
            menuPage = 0
            screen = Screen.PAUSE
            gestures.cancel()
            resetInput()
            selected = 0
            // The Raiders decision restarts in its opening state, and stale deferred actions are
            // dropped.
            raidersPauseDecision.reset(opening = true)
            raidersPauseActions.clear()
        }
    }

    /**
     * Back leaves the app only from home with no initials being edited.
     */
    val exitsOnBack get() = screen == Screen.HOME && initialsEditor == null

    fun back() {
        if (raidersResultLocked) return
        // On the Raiders pause, back behaves as cancelling into Resume (row 0), subject to the
        // decision accepting a cancel.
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
        // Settings, help and scores return to the screen that opened them; the result screen
        // always goes home.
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
        // Here this is only true right after play switched to pause, so the decision's focus is
        // synced to row 0.
        if (raidersPause) {
            raidersPauseDecision.focus(raidersPauseFocus)
        }
    }

    /**
     * `previous` is how `back` and the scores screen know where the player came from.
     */
    private fun open(next: Screen) { previous = screen; screen = next; selected = 0; settingPage = 0; menuPage = 0; resetInput() }

    /**
     * Per frame: online first, then the Raiders pause commit, the initials editor, touch holds and
     * gestures, fixed game steps, menu repeat and finally the game's records and requests.
     */
    fun update(delta: Float) {
        if (hostSuspended) return
        online.update()
        onlineView.update()
        onlineFeedback.consume(online.room, screen == Screen.ONLINE).forEach { feedback = it }
        // Frame time is clamped to 0..0.1 s, so a half-second stall advances the game by only 0.1
        // s.
        var dt = delta.coerceIn(0f, 0.1f)
        toastTime -= dt
        input.useTilt = settings.tilt && id != GameId.PLINKO
        // `settings.sensitivity` must be 0, 1 or 2, indexing these three speeds.
        input.sensitivity = listOf(0.7f, 1.2f, 1.9f)[settings.sensitivity]
        updateRaidersNavigation(dt)
        if (raidersPause) {
            // Once the decision commits, the action stored for the committed row runs, all stored
            // actions are dropped, and the returned delta replaces dt for the rest of this frame.
            raidersPauseDecision.update(dt)?.let { injectedDelta ->
                val destination = raidersPauseActions[raidersPauseDecision.committedRow]
                raidersPauseActions.clear()
                destination?.invoke()
                dt = injectedDelta
            }
        }
        initialsEditor?.let {
            initialsRepeat -= dt
            // The stronger stick axis wins: up cycles the letter forward, down backward, and
            // sideways moves the slot; further steps wait 0.18 s.
            if (initialsRepeat <= 0f && (abs(input.stickX) > .55f || abs(input.stickY) > .55f)) {
                if (abs(input.stickY) > abs(input.stickX)) it.cycle(if (input.stickY < 0) 1 else -1) else it.move(if (input.stickX > 0) 1 else -1)
                initialsRepeat = .18f
            }
            // While editing, the game, gestures and records are not updated.
            return
        }
        if (screen == Screen.ONLINE) onlineView.axis(input.x, input.y, dt)
        // Off the play screen any gesture is cancelled each frame and the game does not advance.
        if (screen != Screen.PLAY) { gestures.cancel(); return }
        // A still mining finger turns into an A press after 0.30 s of hold.
        contacts.forEach { (pointer, contact) ->
            if (contact.miningHold && !contact.moved && contact.action == null) {
                contact.heldFor += dt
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
            // The recorder sees the input before each step, so a replay can rerun the same steps;
            // a 0.02 s frame gives two steps and keeps about 0.0033 s.
            runRecorder?.beforeStep(input)
            game?.update(0.008333334f, input)
            accumulator -= 0.008333334f
        }
        val flappy = game as? FlappyGame
        val beatzSession = game as? BeatzSession
        // Menu-driven games get a direction step every 0.17 s while the stick is held; a fresh key
        // press sets the timer to -0.16, so the first repeat comes about 0.33 s later.
        if (id in listOf(GameId.OMOK, GameId.CARDS, GameId.TABLETURF) || flappy?.usesMenuTouch == true || beatzSession?.usesMenuTouch == true) {
            heldRepeat += dt
            if (heldRepeat > .17f) {
                heldRepeat = 0f
                val rhythmSelector = beatzSession?.usesMenuTouch == true
                // The rhythm song selector reads separate navigation axes instead of the movement
                // axes.
                val xAxis = if (rhythmSelector) input.navigationX else input.x
                val yAxis = if (rhythmSelector) input.navigationY else input.y
                if (abs(xAxis) > .5f) (if (xAxis > 0) Action.RIGHT else Action.LEFT).also { run { runRecorder?.press(it); game?.press(it) } }
                if (abs(yAxis) > .5f) (if (yAxis > 0) Action.DOWN else Action.UP).also { run { runRecorder?.press(it); game?.press(it) } }
            }
        }
        // Each game cue goes through the `feedback` setter, then the entry it appended is replaced
        // with the game's own cue object.
        game?.let { active ->
            active.drainSoundCues().forEach { cue ->
                feedback = cue.effect
                soundEvents[soundEvents.lastIndex] = cue
            }
            if (active is MiningGame) mode = active.modeKey
            if (active is HoppingGame) mode = active.modeKey
            if (active is JugglingGame) mode = active.modeKey
            // Jump stores every record as it comes in, and the reached stage becomes the starting
            // stage of later submissions.
            if (active is JumpGame) active.drainRecords().forEach {
                saveScore(mode, it.score)
                runStartingStage = active.stage
            }
            if (active is CardsGame) {
                mode = active.modeKey
                // Card size is written back to settings once the game is past choosing the size.
                if (active.phase != CardsGame.Phase.SIZE) settings.selectCardSize(active.selectedSize)
            }
            if (active is TableturfGame) {
                mode = active.modeKey
                settings.tableturfDecks.syncFrom(active.deckLibrary)
                // The opponent choice reaches settings only when not in the opponent phase.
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
            // The end-of-run score is saved once; `recorded` goes back to false only through
            // `start`, Flappy's restart or a checkpoint continue.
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
                    // Flappy restarts inside the same game object: the best score is refreshed,
                    // the recorder notes the restart, and clearing `recorded` lets the next round
                    // save again.
                    FlappyGame.Request.RESTART -> {
                        resetInput()
                        active.setBestScore(leaderboards.entries(id.id, mode).firstOrNull()?.score ?: 0)
                        runRecorder?.restartFlappy()
                        active.restartRound(); recorded = false; accumulator = 0f
                    }
                    FlappyGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is MiningGame -> when (active.consumeRequest()) {
                    MiningGame.Request.RESTART -> start()
                    MiningGame.Request.HOME -> screen = Screen.HOME
                    MiningGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is HoppingGame -> when (active.consumeRequest()) {
                    HoppingGame.Request.RESTART -> start()
                    HoppingGame.Request.HOME -> screen = Screen.HOME
                    HoppingGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is JugglingGame -> when (active.consumeRequest()) {
                    JugglingGame.Request.RESTART -> start()
                    JugglingGame.Request.HOME -> screen = Screen.HOME
                    JugglingGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is LandingGame -> when (active.consumeRequest()) {
                    LandingGame.Request.RESTART -> start()
                    LandingGame.Request.HOME -> screen = Screen.HOME
                    LandingGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is TableturfGame -> when (active.consumeRequest()) {
                    TableturfGame.Request.RESTART -> start()
                    TableturfGame.Request.SCORES -> open(Screen.SCORES)
                    TableturfGame.Request.HOME -> screen = Screen.HOME
                    null -> Unit
                }
                is CardsGame -> when (active.consumeRequest()) {
                    CardsGame.Request.RESTART -> start()
                    CardsGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                is OmokGame -> when (active.consumeRequest()) {
                    OmokGame.Request.RESTART -> start()
                    OmokGame.Request.SCORES -> open(Screen.SCORES)
                    null -> Unit
                }
                else -> Unit
            }
        }
    }

    /**
     * Drops every held source, contact, pointer and pending navigation, in the shell, the
     * recorder, the online view and the game.
     */
    fun resetInput() { plinkoPointer = null; (game as? PlinkoGame)?.pointerCancel(); contacts.clear(); sources.clear(); drumSources.clear(); input.clear(); raidersMenuRepeat.reset(); raidersNavigationScreen = null; onlineView.cancelInput(); runRecorder?.cancel(); game?.cancelInput() }

    /**
     * Drums only count in play while the rhythm session is not in its own menu. A second source on
     * a drum already down only joins its owners; a new drum is owned only if the session accepted
     * the press.
     */
    fun pressDrum(action: Action, source: String): Boolean {
        if (screen != Screen.PLAY) return false
        val rhythm = game as? BeatzSession
        val rhythmSequel = game as? Beatz2Session
        if (rhythm == null && rhythmSequel == null) return false
        if (rhythm?.usesMenuTouch == true || rhythmSequel?.usesMenuTouch == true) return false
        drumSources[action]?.let { it.add(source); return true }
        if (rhythm?.pressDrum(action) != true && rhythmSequel?.pressDrum(action) != true) return false
        drumSources[action] = mutableSetOf(source); return true
    }

/**
 * The session hears the release only when the last source holding that drum lets go.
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

    /**
     * Routing order: Raiders pause shortcuts, locks, the initials editor, the online view,
     * game-owned Start and Mode, generic back, drums, menu directions and finally the game or the
     * menu.
     */
    fun press(action: Action, source: String = "default") {
        // While the Raiders pause menu is open, cancel buttons close it and A
        // picks the focused row.
        if (initialsEditor == null && raidersPause && action in listOf(Action.B, Action.BACK, Action.START)) {
            back()
            return
        }
        if (initialsEditor == null && raidersPause && action == Action.A) {
            // While a choice is in progress the controller's focus row counts, otherwise the row
            // under the menu focus.
            val chosen = if (raidersPauseDecision.busy) raidersPauseDecision.controllerFocusRow else raidersPauseFocus
            if (chosen in 0..2) {
                if (raidersPauseDecision.acceptsController) originalRaidersPauseChoice(chosen, controller = true)
                return
            }
        }

        // Nothing gets through while a Raiders pause or result choice is locked.
        if (raidersPauseLocked || raidersResultLocked) return
        initialsEditor?.let {
            when (action) {
                Action.UP -> it.cycle(1)
                Action.DOWN -> it.cycle(-1)
                Action.LEFT -> it.move(-1)
                Action.RIGHT -> it.move(1)
                Action.A -> {
                    // A advances to the next slot, and on the third slot saves.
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
        // Start during Tableturf deck editing belongs to the game, not to pause.
        if (action == Action.START && screen == Screen.PLAY) {
            val edit = game as? TableturfGame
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
        // Drum input counts before direction handling; a press not taken as a drum goes on below.
        if (screen == Screen.PLAY && game is Beatz2Session && pressDrum(action, source)) return
        // Raiders menu directions are held per source; the first press moves once.
        if (
            handlesRaidersMenuDirections &&
            RecoveredRaidersMenuRepeat.bit(action) != 0
        ) {
            prepareRaidersNavigation()
            sources.getOrPut(action) { mutableSetOf() }.add(source)
            // `held.add` is only true for the first source, so a key and a finger holding the same
            // direction move it once.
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
                    // Delays the first menu-style repeat after a fresh press.
                    heldRepeat = -0.16f
                }
            } else {
                // Maple-style menus and beatz 2 move focus by screen position on home and pause
                // instead of list order.
                if ((OriginalMapleMenu.applies(id) || id == GameId.BEATZ2) && screen in listOf(Screen.HOME, Screen.PAUSE) &&
                    action in listOf(Action.UP, Action.DOWN, Action.LEFT, Action.RIGHT)) {
                    moveMapleFocus(action)
                    return
                }
                when (action) {
                    // List order with wrap-around; the max keeps the modulo valid when no targets
                    // exist.
                    Action.UP, Action.LEFT -> selected = (selected - 1 + targets.size) % max(1, targets.size)
                    Action.DOWN, Action.RIGHT -> selected = (selected + 1) % max(1, targets.size)
                    // A runs the focused target, which is only as current as the last render.
                    Action.A -> targets.getOrNull(selected)?.action?.invoke()
                    Action.B -> back()
                    else -> Unit
                }
                if (raidersPause) {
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
        // With no target under the focus, focus returns to 0 and nothing moves.
        val from = targets.getOrNull(selected) ?: run {
            selected = 0
            return
        }
        val horizontal = action == Action.LEFT || action == Action.RIGHT
        val direction = if (action == Action.DOWN || action == Action.RIGHT) 1f else -1f
        val candidates = targets.indices.filter { it != selected }
        // Candidates must be more than 1 px ahead along the pressed direction. Each is scored 3 ×
        // its cross-axis offset plus its forward distance: from centre (100,100) pressing DOWN, a
        // target at (100,160) scores 60 and one at (180,130) scores 270, so the first wins.
        val restricted = candidates.filter {
            (moveMapleFocusAxis(horizontal, targets[it]) -
                moveMapleFocusAxis(horizontal, from)) * direction > 1f
        }
        selected = if (restricted.isNotEmpty()) {
            restricted.minByOrNull { index ->
                val target = targets[index]
                val offset = abs(moveMapleFocusCross(horizontal, target) -
                    moveMapleFocusCross(horizontal, from)) * 3f
                val forward = (moveMapleFocusAxis(horizontal, target) -
                    moveMapleFocusAxis(horizontal, from)) * direction
                offset + forward
            }
        } else {
            // With nothing ahead, the score uses the target's own position, so DOWN picks the
            // topmost well-aligned target and UP the lowest, wrapping focus to the far side.
            candidates.minByOrNull { index ->
                val target = targets[index]
                val offset = abs(moveMapleFocusCross(horizontal, target) -
                    moveMapleFocusCross(horizontal, from)) * 3f
                offset + moveMapleFocusAxis(horizontal, target) * direction
            }
        } ?: selected
    }

    /**
     * Beatz 2 drums release first; otherwise the game hears a release only when the last source
     * lets go, the action was held and play is showing.
     */
    fun release(action: Action, source: String = "default") {
        if (game is Beatz2Session && releaseDrum(action, source)) return
        val owners = sources[action] ?: return
        if (!owners.remove(source)) return
        if (owners.isEmpty()) {
            sources.remove(action)
            if (input.held.remove(action) && screen == Screen.PLAY) {
                runRecorder?.release(action)
                game?.release(action)
            }
        }
    }

    /**
     * Play taps go to the game's own viewport handler when it has one, then to the playfield grid;
     * otherwise the tap hits the first matching menu target.
     */
    fun click(x: Float, y: Float) {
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
        // Playfield taps are mapped to a 360-unit grid: with a 720-pixel square at x 0, a tap at x
        // 360 becomes 180.
        if (screen == Screen.PLAY && x in gameLeft..(gameLeft + gameSize) &&
            y in gameTop..(gameTop + gameSize)) {
            val gx = (x - gameLeft) * 360 / gameSize
            val gy = (y - gameTop) * 360 / gameSize
            runRecorder?.tap(gx, gy)
            game?.tap(gx, gy)
            return
        }
        val hit = targets.firstOrNull { it.contains(x, y) } ?: return
        // While locked, only the three pause rows, found by label, can be hit.
        if (raidersPauseLocked && hit.label !in listOf("Resume", "Restart", "Main menu")) return
        // Mark the activation as pointer-driven while the Raiders pause menu runs it.
        if (raidersPause) {
            menuPointerActivation = true
            try {
                hit.action()
            } finally {
                menuPointerActivation = false
            }
        } else {
            hit.action()
        }
    }

    /**
     * Converts the finger's screen x to world units through the Raiders layout, keeps it inside
     * the side's range and hands it to the juggling game.
     */
    private fun moveJugglingPaddle(side: Int, x: Float) {
        if (screen != Screen.PLAY || width <= 0f || side !in 0..1) return
        val layout = RaidersLayout(width, height, roundDisplay, wear)
        val worldX = layout.worldX(x)
        // Each side keeps its paddle inside its own range in world units.
        val leftMin = 19.6875f
        val leftMax = 154.6875f
        val rightMin = 189.14062f
        val rightMax = 350.85938f
        val position =
            worldX.coerceIn(if (side == 0) leftMin else rightMin, if (side == 0) leftMax else rightMax)
        (game as? JugglingGame)?.movePaddle(side, position)
    }

    fun dragGame(x: Float, y: Float) {
        // Drags steer juggling only during play and while the menu does not take touches.
        if (screen == Screen.PLAY && !arcadeMenuTouch && y in 0f..height) {
            (game as? JugglingGame)?.tapViewport(x, y, width, height)
        }
    }

    /**
     * Branches are checked in order and the first match wins, so Flappy, Mining and the listed
     * games never fall through to zones. The last fallback splits width into quarters: at width
     * 400, x 150 gives RIGHT.
     */
    fun touchAction(x: Float, y: Float): Action? =
        when {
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

    /**
     * Omok and Cards share the Maple menu palette.
     */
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

    /**
     * Each game family draws text with its own font.
     */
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
            // Splits the packed colour into 0..1 red, green and blue from bits 16–23, 8–15 and
            // 0–7.
            val red = (color shr 16 and 255) / 255f
            val green = (color shr 8 and 255) / 255f
            val blue = (color and 255) / 255f
            // This font call takes a centre, so a left-aligned x is moved right by half the
            // measured width.
            val left = if (centered) x else x + OriginalBeatz2Font.measure(value, size) / 2f
            OriginalBeatz2Font.draw(painter, value, left, y, size, Float.MAX_VALUE, red, green, blue)
            return
        }
        if (ClassicPortMenu.applies(id)) {
            // Same centring rule, estimating width as half the text size per character.
            val left = if (centered) x else x + value.length * size / 2f
            ClassicPortMenu.text(painter, id, value, left, y - size * 0.5f, size, Float.MAX_VALUE)
            return
        }
        if (RecoveredRaidersMenu.applies(id)) {
            val original = value.uppercase()
            // The Raiders font draws from the left, so centred text is moved left by half its
            // measured width.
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

    /**
     * Draws a framed button and adds it as the next target, so its place in drawing order is its
     * focus index.
     */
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
        // Focused when `selected` equals the index this button is about to take.
        val isSel = selected == targets.size
        val theme = NativeMenuArt.colors(id)
        val text = if (id == GameId.FLAPPY) 0xFF543847.toInt() else theme.ink
        val border = if (isSel || primary) theme.accent else theme.edge
        val radius = when {
            maple -> 5f
            id in listOf(GameId.BEATZ, GameId.BEATZ2) -> h / 2f
            else -> 2f
        }
        painter.rect(x, y, w, h, border, radius)
        painter.rect(
            x + 3, y + 3, w - 6, h - 6,
            if (id == GameId.FLAPPY) 0xFFB85C2B.toInt() else theme.panel,
            max(0f, radius - 3f)
        )
        if (isSel) painter.rect(x + 7, y + h * 0.5f - 3, 6f, 6f, border)
        // Text shrinks to fit about 0.69 of its size per character inside the button, but is never
        // larger than 17 on a watch or 16 elsewhere.
        val size = min(if (wear) 17f else 16f, (w - 12) / (label.length.coerceAtLeast(1) * 0.69f))
        menuText(painter, label, x + w / 2, y + h / 2 + size * .35f, size, text)
        targets.add(HitTarget(x, y, w, h, label, action))
    }

    /**
     * Sets the surface size used by input and layout and starts the frame with no targets;
     * everything hit-testable is added while drawing.
     */
    fun render(p: Painter, w: Float = 400f, h: Float = 700f) {
        width = w
        height = h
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
        // Menu art goes behind every non-play, non-online screen and the initials editor, except
        // for Flappy, which draws its own backdrop.
        if ((initialsEditor != null || screen != Screen.PLAY && screen != Screen.ONLINE) && id != GameId.FLAPPY) {
            NativeMenuArt.background(p, id, w, h)
        }
        if (id == GameId.FLAPPY && initialsEditor != null) {
            p.image("flappy-original-bg_day", 0f, 0f, w, h)
        }
        // The initials editor covers every screen until it closes.
        if (initialsEditor != null) {
            renderInitials(p)
            return
        }
        when (screen) {
            Screen.HOME -> home(p)
            Screen.PLAY -> play(p)
            // The first three rows must stay Resume, Restart, Main menu, matching rows 0–2 in
            // `originalRaidersPauseChoice` and in the A shortcut of `press`.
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
                // Resume, Restart and Main menu go through `pauseAction`; outside the Raiders
                // pause that simply runs them.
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
                            menuPage = 0
                        }
                    }
                )
                val specific = when (id) {
                    GameId.BEATZ -> listOf(
                        "Song and mode" to {
                            (game as? BeatzSession)?.showSelection()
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
                            game?.press(Action.B)
                            screen = Screen.PLAY
                        }
                    )
                    // Tableturf offers in-game actions only while its match is not over.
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
        // Toasts show on menus only; play hides them.
        if (toastTime > 0f && screen != Screen.PLAY) {
            p.rect(w * .18f, h * .47f, w * .64f, 40f, menuPanel)
            menuText(p, toast, w / 2, h * .47f + 25, 10f)
        }
    }

// The ArcadeShell home, pause, flappy, showcase and general menu builders, which lay out option rows,
// footers and hit targets for the current screen.
    private fun home(p: Painter) {
        // Plinko shows "Continue" and has no local records entry.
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

    /**
     * Draws the live game, then the pause panel dimmed over it.
     */
    private fun flappyPause(p: Painter) {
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

    /**
     * Works in a 400×400 space scaled by the smaller side and centred; drawing uses `push`, but
     * targets are stored in screen coordinates as offset plus value times scale.
     */
    private fun flappyMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean, overGame: Boolean = false) {
        val s = min(width, height) / 400f
        val ox = (width - 400f * s) / 2f
        val oy = (height - 400f * s) / 2f
        if (overGame) {
            // Pause keeps the live play scene underneath.
            p.rect(0f, 0f, width, height, 0x990C343B.toInt())
        } else {
            p.image("flappy-original-bg_day", 0f, 0f, width, height)
            p.imageRegion("flappy-original-land", 0f, height - 28f * s, width, 28f * s, 0f, 0f, 336f, 24f)
        }
        // Five rows per page on home and four elsewhere; pages round up, so 6 pause options give 2
        // pages.
        val capacity = if (screen == Screen.HOME) 5 else 4
        menuPageCount = max(1, (options.size + capacity - 1) / capacity)
        // Keeps the page in range when the option list has shrunk since the last frame.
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
            val size = min(22f, 221f / (title.length.coerceAtLeast(1) * 0.68f))
            menuText(p, title, 200f, 69f, size, 0xFFFFF8C9.toInt())
        }
        options.drop(menuPage * capacity).take(capacity).forEachIndexed { index, (label, action) ->
            val y = if (screen == Screen.HOME) 99f + index * 46f else 102f + index * 54f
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
            // The hit area is converted back to screen space, since `click` tests screen
            // coordinates.
            targets.add(HitTarget(ox + 92f * s, oy + y * s, 216f * s, 42f * s, label, action))
        }
        // Footers register after the rows, so directional focus reaches them last.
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
            // PREV and NEXT wrap: from page 0 of 3, PREV goes to page 2.
            footer("PREV", 90f, 68f) { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 }
            // The middle button shows only when going back is offered or on pause, where it leads
            // to the main menu.
            if (includeBack || screen == Screen.PAUSE) footer(if (includeBack) "BACK" else "MENU", 166f, 68f) { if (includeBack) back() else { screen = Screen.HOME; menuPage = 0 } }
            footer("NEXT", 242f, 68f) { menuPage = (menuPage + 1) % menuPageCount; selected = 0 }
        } else if (includeBack) {
            footer("BACK", 154f, 92f) { back() }
        }
        p.pop()
    }

    /**
     * Same 400×400 virtual space as the Flappy menu, four rows per page.
     */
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
            // On a watch each row is narrowed to fit the round outline at its height, up to 310.
            val rowWidth = if (wear) min(310f, PresentationLayout(400f, 400f, true).rowWidth(y, rowHeight)) else 310f
            val x = (400f - rowWidth) / 2f
            NativeMenuArt.row(p, id, label, x, y, rowWidth, rowHeight, selected == targets.size, row == 0 && home, row + menuPage * capacity) { text, cx, cy, size, color -> menuText(p, text, cx, cy, size, color) }
            targets.add(HitTarget(ox + x * s, oy + y * s, rowWidth * s, rowHeight * s, label, run))
        }
        val footer = 337f
        val allowed = if (wear) PresentationLayout(400f, 400f, true).rowWidth(footer, 33f) else 310f
        // PREV and NEXT come as a pair when there are pages, plus BACK when asked for.
        val footers = (if (menuPageCount > 1) 2 else 0) + if (includeBack) 1 else 0
        if (footers > 0) {
            val footerGap = 4f
            // Footers split the allowed width with 4 units between them: 310 wide with three
            // footers gives (310 - 8) / 3 ≈ 100.7 each.
            val w = (allowed - footerGap * (footers - 1)) / footers
            var x = (400f - allowed) / 2f
            // Draws the short visible text, registers the full label as the target, then advances along the footer.
            fun foot(label: String, visible: String, action: () -> Unit) {
                NativeMenuArt.row(p, id, visible, x, footer, w, 33f, selected == targets.size, false, -1) { text, cx, cy, size, _ -> menuText(p, text, cx, cy, size, colors.ink) }
                targets.add(HitTarget(ox + x * s, oy + footer * s, w * s, 33f * s, label, action))
                x += w + footerGap
            }
            if (menuPageCount > 1) foot("Previous", "PREV") { menuPage = (menuPage + menuPageCount - 1) % menuPageCount; selected = 0 }
            if (includeBack) foot("Back", "BACK") { back() }
            if (menuPageCount > 1) foot("Next ${menuPage + 1}/$menuPageCount", "NEXT") { menuPage = (menuPage + 1) % menuPageCount; selected = 0 }
        }
        p.pop()
    }

    /**
     * The first matching style wins; the generic layout is used only by games none of these claim,
     * with home and settings going to the showcase layout.
     */
    private fun menu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean = false) {
        if (RecoveredRaidersMenu.applies(id)) return raidersMenu(p, title, options, includeBack)
        if (OriginalMapleMenu.applies(id)) return mapleMenu(p, title, options, includeBack)
        if (ClassicPortMenu.applies(id)) return classicMenu(p, title, options, includeBack)
        if (id == GameId.BEATZ2) return beatz2Menu(p, title, options, includeBack)
        if (id == GameId.FLAPPY) return flappyMenu(p, title, options, includeBack)
        if (screen == Screen.HOME || screen == Screen.SETTINGS) return showcaseMenu(p, title, options, includeBack)
        val layout = PresentationLayout(width, height, wear)
        // Here Back is just another row, so it pages along with the options.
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
                targets.add(HitTarget(x, y, rowWidth, layout.rowHeight, label, action))
            }
        }
        if (menuPageCount > 1) {
            val y = layout.footerY
            val allowed = layout.rowWidth(y, 38f)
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
                // Page counter drawn under the footer, held at least 13 units above the bottom
                // edge.
                menuText(p, "${menuPage + 1}/$menuPageCount", width / 2f, min(height - 13f, y + 57f), 12f, pageColors.ink)
            }
        }
    }

    /**
     * On the Raiders pause the game is drawn first, and the panel appears only once the decision
     * says it is visible.
     */
    private fun raidersMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        if (raidersPause) {
            play(p, false)
            if (!raidersPauseDecision.panelVisible) return
        }
        val perPage = if (roundDisplay) 3 else 4
        menuPageCount = maxOf(1, (options.size + perPage - 1) / perPage)
        menuPage = menuPage.coerceIn(0, menuPageCount - 1)
        val g = RecoveredRaidersMenu.layout(width, height, roundDisplay, wear, includeBack || menuPageCount > 1)
        RecoveredRaidersMenu.frame(p, g, title)
        options.drop(menuPage * perPage).take(perPage).forEachIndexed { i, (label, action) ->
            val targetIndex = targets.size
            val actualIndex = menuPage * perPage + i
            // On the pause menu rows 1 and 2 read "Retry" and "Quit", but the target keeps the
            // full label, which the label checks in `pointerDown` and `click` depend on.
            val pauseLabel = if (raidersPause) when (actualIndex) { 1 -> "Retry"; 2 -> "Quit"; else -> label } else label
            RecoveredRaidersMenu.row(p, g, pauseLabel, i, if (raidersPause) raidersPauseDecision.cursorVisible(actualIndex) else selected == targetIndex)
            // A locked menu still lets pointer choices through on the first three rows when the
            // decision accepts pointers; when not busy, focus moves to the chosen row.
            val activate = {
                if (!raidersPauseLocked || (menuPointerActivation && actualIndex < 3 && raidersPauseDecision.acceptsPointer)) {
                    if (raidersPause && !raidersPauseDecision.busy) selected = targetIndex
                    action()
                }
            }
            targets.add(HitTarget(g.x + 5f * g.scale, g.rowY(i), g.width - 10f * g.scale, g.row, label, activate))
        }
        val footer = mutableListOf<Pair<String, () -> Unit>>()
        if (menuPageCount > 1) footer.add("Previous" to {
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
            val bw = (g.width - 30f * g.scale) / footer.size
            footer.forEachIndexed { i, (label, action) ->
                val x = g.x + 15f * g.scale + i * bw
                val shownLabel = if (label == "Previous") "PREV" else label.uppercase(Locale.ROOT)
                RecoveredRaidersMenu.footer(p, g, shownLabel, x, bw, selected == targets.size)
                // Footer buttons do nothing while the pause menu is locked.
                targets.add(HitTarget(x, g.footerY, bw, g.footer, label) { if (!raidersPauseLocked) action() })
            }
        }
    }

    /**
     * Home and pause use a six-button grid; other screens list 3 rows on round displays and 4
     * otherwise.
     */
    private fun mapleMenu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        val grid = screen == Screen.HOME || screen == Screen.PAUSE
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
            val w = (g.rowW - gap * (footer.size - 1)) / footer.size
            footer.forEachIndexed { i, (name, action) ->
                val x = g.rowX + i * (w + gap)
                OriginalMapleMenu.button(p, id, if (name == "Previous") "Prev" else name, x, g.footerY, w, g.footerH - 4f * g.scale, selected == targets.size)
                targets.add(HitTarget(x, g.footerY, w, g.footerH - 4f * g.scale, name, action))
            }
        }
    }

    /**
     * Beatz draws its music backdrop; other games show the live run when coming from play or
     * pause, else a cached seed-0 game.
     */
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
                ClassicPortMenu.footer(p, id, g, if (label == "Previous") "PREV" else if (label == "Back") "BACK" else "NEXT ${menuPage + 1}/$menuPageCount", x, w, selected == targets.size)
                targets.add(HitTarget(x, g.footerY, w, g.footer, label, action))
            }
        }
    }

    /**
     * Grid screens fit 4 buttons on round displays and 6 elsewhere; lists fit 3 or 4.
     */
    private fun beatz2Menu(p: Painter, title: String, options: List<Pair<String, () -> Unit>>, includeBack: Boolean) {
        val mainHome = screen == Screen.HOME
        val grid = mainHome || screen == Screen.PAUSE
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
            // The footer is narrowed to what the round outline allows at its row, never wider than
            // the menu.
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
        val title = when (id) { GameId.PLINKO -> "OPTIONS"; GameId.FLAPPY -> "Settings"; GameId.RACER -> "PIT GARAGE"; GameId.BEATZ2 -> "SOUND CHECK"; GameId.MINING -> "DRILL CONSOLE"; GameId.BEATZ -> "SOUND CHECK"; GameId.OMOK -> "BOARD RULES"; GameId.CARDS -> "MATCH SETUP"; GameId.TABLETURF -> "TABLE SETUP"; GameId.JUMP -> "JUMP GEAR"; GameId.BALL -> "ARENA SETUP"; GameId.HOPPING -> "HOP SETUP"; GameId.JUGGLING -> "COURT SETUP"; GameId.LANDING -> "SHIP SYSTEMS" }
        // Each row cycles its setting; some indices also update the live game at once, and every
        // change queues cue 1.
        val options = settings.rows(id).map { (index, label) -> label to {
            settings.cycle(index)
            if (index == 3 && settings.tilt) calibrateRequested = true
            if (index == 13) (game as? FlappyGame)?.setReferenceRendering(settings.flappyReferenceRendering)
            if (index == 15) {
                (game as? BeatzSession)?.setSourcePresentation(settings.sourcePresentation)
                (game as? Beatz2Session)?.sourcePresentation = settings.sourcePresentation
            }
            feedback = 1
        } }
        menu(p, title, options, true)
    }

    private fun scores(p: Painter) {
        // Records follow the live run's mode only when the player came from play or results;
        // otherwise the settings choose the mode.
        val key = if (previous == Screen.PLAY || previous == Screen.RESULT) when (val active = game) {
            is MiningGame -> active.modeKey
            is HoppingGame -> active.modeKey
            is JugglingGame -> active.modeKey
            is CardsGame -> active.modeKey
            is BeatzSession -> active.recordsMode
            is Beatz2Session -> active.recordsMode
            is TableturfGame -> active.modeKey
            else -> settings.modeKey(id)
        } else settings.modeKey(id)
        val title = when (id) {
            GameId.PLINKO -> "ORIGINAL RUN · BEST SCORE"
            GameId.FLAPPY -> "ANDROID 1.3"
            GameId.RACER -> "ORIGINAL CAMPAIGN"
            // The mode index is shifted by one, so mode 0 shows "NORMAL".
            GameId.BEATZ2 -> "SONG ${settings.beatz2Track + 1} · ${listOf("LISTEN", "NORMAL", "EXTREME")[settings.beatz2Mode + 1]} · RATING"
            GameId.BEATZ -> {
                // Track and mode are read from the key when present: a key holding "track4" and
                // "mode2" shows "TRACK 5 · EXTREME"; a missing track falls back to settings.
                val track = Regex("track(\\d+)").find(key)?.groupValues?.get(1)?.toIntOrNull() ?: settings.rhythmTrack
                val mode = Regex("mode(\\d+)").find(key)?.groupValues?.get(1)
                "TRACK ${track + 1} · ${when (mode) { "2" -> "EXTREME"; "3" -> "MIXED"; else -> "NORMAL" }}"
            }
            // The card size index picks 12, 20 or 30 cards, preferring the live game's choice.
            GameId.CARDS -> "${if (settings.ai) "CPU" else "LOCAL"} · ${((game as? CardsGame)?.selectedSize ?: settings.cardSize).let { listOf(12, 20, 30)[it] }} CARDS"
            GameId.OMOK -> "${if (settings.ai) "CPU" else "LOCAL"} · ${if (settings.strictOmok) "DOUBLE-THREE" else "FREESTYLE"}"
            GameId.TABLETURF -> {
                // Stage and opponent are matched by their ids inside the mode key, with fixed
                // names used when nothing matches.
                val stage = OriginalTableturfBoards.stages.firstOrNull { key.contains("-${it.id}-") }?.name ?: "Main Street"
                val opponent = OriginalTableturfOpponents.all.firstOrNull { key.contains("-${it.id}-lv") }?.name ?: "Baby Jelly"
                "$stage · $opponent"
            }
            GameId.JUMP -> "25-STAGE CAMPAIGN"
            GameId.BALL -> "30-STAGE CAMPAIGN"
            else -> "${listOf("RELAXED", "NORMAL", "HARD")[settings.difficulty]} · ${if (settings.ai) "CPU" else "LOCAL"}"
        }
        val entries = leaderboards.entries(id.id, key)
        if (id == GameId.FLAPPY) {
            // Rows with empty actions only show text, yet still take focus.
            val rows = if (entries.isEmpty()) listOf("NO RECORDS YET" to {}) else entries.mapIndexed { i, e -> "${i + 1}. ${ArcadeInitials.normalize(e.initials)}  ${e.score}" to {} }
            menu(p, "LOCAL RECORDS",
                listOf("PLAYER $playerInitials" to { editInitials() }) + rows +
                    listOfNotNull(onlineAction?.let { "ONLINE RECORDS" to it }), true)
            return
        }
        val rows = if (entries.isEmpty()) listOf("No records yet" to {}) else entries.mapIndexed { i, e -> "${i + 1}.  ${e.initials}   Score: ${e.score}" to {} }
        menu(p, "Local records",
            listOf(title to {}, "Player: $playerInitials" to { editInitials() }) + rows +
                listOfNotNull(onlineAction?.let { "Online records" to it }), true)
    }

    // Maps a tap inside the initials area to the letter slot under it.
    private fun selectInitialAt(x: Float, y: Float) {
        // Same geometry as `renderInitials`: three slots of width w centred on screen. At width
        // 400, w is 72, the slots span 92..308, and x 200 picks slot (200 - 92) / 72 = 1.
        val w = minOf(72f, width * .19f)
        val top = height * .28f
        if (y !in top..height * .61f || x !in width / 2 - w * 1.5f..width / 2 + w * 1.5f) return
        initialsEditor?.select(((x - (width / 2 - w * 1.5f)) / w).toInt())
    }

    private fun renderInitials(p: Painter) {
        val editor = initialsEditor ?: return
        if (id == GameId.FLAPPY) {
            menuText(p, "YOUR NAME", width / 2, height * .19f, if (wear) 21f else 26f)
        } else NativeMenuArt.heading(p, id, "YOUR NAME", width, height * .19f, if (wear) 21f else 26f) { label, x, y, size, color -> menuText(p, label, x, y, size, color) }
        // Each slot is a letter box with "+" above and "-" below; the letter target is added
        // before its two buttons, so focus order per slot is letter, plus, minus.
        val w = minOf(72f, width * .19f)
        val h = minOf(66f, height * .17f)
        val top = height * .39f
        for (slot in 0 until 3) {
            val left = width / 2 + (slot - 1.5f) * w
            val selected = slot == editor.slot
            p.rect(left + 3, top, w - 6, h, if (selected) NativeMenuArt.colors(id).accent else NativeMenuArt.colors(id).edge)
            p.rect(left + 6, top + 3, w - 12, h - 6, if (id == GameId.FLAPPY) -11257785 else NativeMenuArt.colors(id).panel)
            menuText(p, editor.value[slot].toString(), left + w / 2, top + h * .74f, h * .62f, if (id == GameId.FLAPPY) -11257785 else menuInk)
            targets += HitTarget(left, top, w, h, "Letter ${slot + 1}") { editor.select(slot) }
            button(p, "+", left + 3, top - 52f, w - 6, 48f) { editor.select(slot); editor.cycle(1) }
            button(p, "-", left + 3, top + h + 4f, w - 6, 48f) { editor.select(slot); editor.cycle(-1) }
        }
        // The hint sits at least 68 units below the boxes or at 68% of the height, and the buttons
        // at least 20 below it.
        val hint = maxOf(top + h + 68f, height * .68f)
        menuText(p, "SWIPE OR UP / DOWN", width / 2, hint, minOf(12f, width * .035f))
        val layout = PresentationLayout(width, height, wear)
        val actionY = maxOf(height * .78f, hint + 20f)
        val rowWidth = layout.rowWidth(actionY, 48f)
        val halfWidth = (rowWidth - 8) / 2
        button(p, "Cancel", (width - rowWidth) / 2, actionY, halfWidth, 48f) { finishInitials(false) }
        button(p, "Save", width / 2 + 4, actionY, halfWidth, 48f, true) { finishInitials(true) }
    }

    /**
     * Lines go in order: the game's first instruction, its touch controls, then the shared
     * keyboard lines, each wrapped into its own row.
     */
    private fun help(painter: Painter) {
        val controls = when (id) {
            GameId.MINING -> listOf("Drag or tilt to steer at normal speed.", "Hold still briefly to drill faster.", "Or hold a second finger to accelerate.", "Release or start dragging to slow down.")
            GameId.PLINKO -> listOf("Balls drop automatically.", "Tap upgrades, or open the store.", "Buy x10 buys ten levels at once.", "Progress saves automatically.")
            GameId.FLAPPY -> listOf("Tap anywhere to flap immediately.")
            GameId.RACER -> listOf("Hold to accelerate. Drag to steer.", "Second finger holds drift.", "Release second finger to boost.")
            GameId.BEATZ2 -> listOf("Green circles: either upper half.", "Pink diamonds: either lower half.", "Two dots: both sides together.", "Linked colors: strike both rows.")
            GameId.BEATZ -> listOf("White dots: left. Yellow: right.", "Paired symbols: both sides.")
            GameId.CARDS -> listOf("Tap a card to turn it over.")
            GameId.OMOK -> listOf("Tap to aim; tap again to place.", "Watch: drag to move board cursor.", "Pause > Zoom changes board view.")
            GameId.TABLETURF -> listOf("Tap card, aim, then tap to place.", "Pause: rotate, pass, special, cards.")
            GameId.JUMP -> listOf("Hold to charge. Release to jump.", "Drag left/right to steer.", "Tilt remains optional in Settings.")
            GameId.BALL -> listOf("Hold to jump. Tap again to spike.", "Drag left/right or tilt to aim.")
            GameId.HOPPING -> listOf("Touch to jump. Drag to steer.")
            GameId.JUGGLING -> listOf("Drag each half to move its paddle.", "Two fingers move both independently.", "Each finger keeps its starting side.")
            GameId.LANDING -> listOf("Hold either half for its booster.", "Hold both halves to fire both.")
        }
        val generic = listOf("Arrows / stick: move. Space: action.", "J: secondary. Q / E: shoulders.", "Escape / system Back: pause.", "Menus: swipe, wheel or Previous/Next.")
        val lines = listOf(id.instructions.first()) + controls + generic
        // Wraps to 29 characters on a watch and 38 elsewhere.
        val wrappedLines = buildList { lines.forEach { addAll(wrap(it, if (wear) 29 else 38)) } }
        menu(painter, "How to play", wrappedLines.map { it to {} }, true)
    }

    private fun play(painter: Painter, filter: Boolean = true) {
        // The playfield is the largest centred square: a 400×700 surface gives size 400 at top
        // 150.
        gameSize = min(width, height); gameLeft = (width - gameSize) / 2; gameTop = (height - gameSize) / 2
        val active = game ?: return
        (active as? RaidersResponsiveGame)?.let { it.roundPresentation = roundDisplay; it.compactPresentation = wear }
        val frame = if (filter && settings.raidersCrt) RaidersCrt.frame(id, width, height, roundDisplay, wear) else null
        // When the CRT painter handles the frame it returns true; otherwise the game is drawn
        // plainly.
        if (frame != null && painter.raidersCrt(width, height, frame) { active.renderGameplay(it, width, height) }) return
        active.renderGameplay(painter, width, height)
    }

    private fun result(painter: Painter) {
        // Only Landing adds a rank after its score.
        val campaign = game as? CampaignGame; val plus = if (game is LandingGame) " \u00b7 ${RecoveredRaidersRank.rank(id, game?.score ?: 0)}" else ""
        val simpleOptions = mutableListOf<Pair<String, () -> Unit>>("Play again" to { start() }, "Local records" to { open(Screen.SCORES) })
        onlineAction?.let { handler -> simpleOptions += "Online records" to handler }
        // Continuing is offered only past checkpoint 1; it resumes the same game, notes the
        // continue in the recorder and lets the next end score again.
        val checkpointOptions = if (campaign != null && campaign.checkpoint > 1) listOf(
            "Continue ${campaign.checkpoint}" to {
                runRecorder?.continueCheckpoint()
                campaign.continueFromCheckpoint()
                runStartingStage = campaign.stage
                screen = Screen.PLAY
                recorded = false
                resetInput()
            },
        ) else emptyList()
        menu(painter, "Score ${game?.score ?: 0}$plus", simpleOptions + checkpointOptions + listOf("Main menu" to { screen = Screen.HOME; menuPage = 0 }))
    }

    /**
     * Greedy word wrap: "aaa bbb ccc" at limit 7 gives "aaa bbb" and "ccc", since 7 + 3 + 1
     * exceeds the limit.
     */
    private fun wrap(text: String, limit: Int): List<String> {
        val result = mutableListOf<String>(); var line = ""
        for (word in text.split(' ')) {
            if (line.length + word.length + 1 > limit) { result += line; line = "" }
            line = if (line.isEmpty()) word else "$line $word"
        }
        if (line.isNotEmpty()) result += line; return result
    }

    // Centre of a target along the focus direction.
    private fun moveMapleFocusAxis(horizontal: Boolean, target: HitTarget) =
        if (horizontal) target.x + target.w / 2f else target.y + target.h / 2f

    // Centre of a target across the focus direction.
    private fun moveMapleFocusCross(horizontal: Boolean, target: HitTarget) =
        if (horizontal) target.y + target.h / 2f else target.x + target.w / 2f

    // Draws a footer button and registers its hit area in screen coordinates.
    private fun flappyMenuFooter(
        p: Painter,
        ox: Float,
        scale: Float,
        oy: Float,
        label: String,
        x: Float,
        w: Float,
        action: () -> Unit,
    ) {
        // Fixed 32-unit footer at y 335 in the 400-unit space, with text shrunk to fit its width.
        val y = 335f
        p.rect(x, y, w, 32f, -11257785)
        p.rect(x + 3f, y + 3f, w - 6f, 26f, -2392520)
        p.rect(x + 6f, y + 6f, w - 12f, 20f, -3578069)
        val size = min(13f, (w - 12f) / (label.length.coerceAtLeast(1) * 0.68f))
        menuText(p, label, x + w / 2f, y + 21f, size, -11257785)
        targets += HitTarget(ox + x * scale, oy + y * scale, w * scale, 32f * scale, label, action)
    }

    // Draws a footer button at the running x position, registers its hit area and advances x.
    private fun showcaseMenuFoot(
        p: Painter,
        x: Ref.FloatRef,
        y: Float,
        w: Float,
        c: NativeMenuArt.Colors,
        ox: Float,
        scale: Float,
        oy: Float,
        gapWidth: Float,
        text: String,
        visible: String,
        action: () -> Unit,
    ) {
        // `x` is a shared float reference so each call moves the caller's running position past
        // this button and its gap.
        val focused = selected == targets.size
        p.rect(x.element, y, w, 33f, if (focused) c.accent else c.edge, 4f)
        p.rect(x.element + 2f, y + 2f, w - 4f, 29f, c.panel, 3f)
        menuText(p, visible, x.element + w / 2f, y + 21f, min(12f, (w - 6f) / (visible.length * 0.68f)), c.ink)
        targets += HitTarget(ox + x.element * scale, oy + y * scale, w * scale, 33f * scale, text, action)
        x.element += w + gapWidth
    }

    /**
    * Everything known about one touch: where it went down, which action it became, and how it has
    * moved since.
    */
    private data class Contact(
        val x: Float, val y: Float,
        var action: Action?,
        val steering: Boolean,
        val menu: Boolean,
        /** Whether this contact has moved since it went down. */
        var moved: Boolean = false,
        var lastX: Float = x, var lastY: Float = y,
        /** Whether this contact is a hold in the mining game. */
        val miningHold: Boolean = false,
        /** How long the finger has been down. */
        var heldFor: Float = 0f,
        /** The juggling side this contact belongs to, if any. */
        val jugglingSide: Int? = null
    )
}
