package com.dalmefen.retrogames

import kotlin.math.min
import kotlin.ranges.coerceIn

/** Arcade-owned input adapter: edge-detects model actions and applies responsive touch axes. */
class ArcadeShell(
  val id: GameId,
  private val storage: Storage,
  private val wear: Boolean,
  private val now: () -> Long,
  private val settings: Settings = Settings(storage, id),
  private val miningSoundRandom: RecoveredRaidersSoundRandom? = null,
  private var miningGameRandom: RecoveredMiningSpawn.RandomState? = null,
  private val leaderboards: Leaderboards = Leaderboards(storage),
  private val onlineView: OnlineView = OnlineView(),
) {

  fun cancelGestures() { gestures.cancel() }

  private var initialsEditor: ArcadeInitials? = null
  private var initialsContact: Triple<Int, Float, Float>? = null
  private var initialsMoved = false
  private var runSeed = 0
  private var runStartingStage = 1
  private var runRecorder: OnlineRunRecorder? = null
  private val input = Input()
  private var screen = Screen.MENU
  private var game: Game? = null
  private var selected = 0
  private val targets = ArrayList<HitTarget>()
  private var calibrateRequested = false
  private var mode = "normal"
  private var recorded = false
  private var width = 0f
  private var height = 0f
  private var accumulator = 0f
  private var toast = ""; private var toastTime = 0f
  private var menuPage = 0; private var menuPageCount = 1

  private val raidersPauseDecision = RecoveredRaidersPauseDecision()
  private val raidersPauseActions = mutableMapOf<Int, () -> Unit>()

  private val contacts = mutableMapOf<Int, Contact>()
  private var plinkoPointer: Int? = null
  private val gestures = TouchGestures(target = { _, _ -> this }, dragUnit = 2f, absoluteDrag = false)
  private var hostSuspended = false
  private var resumeAfterHost = false

  fun pointerDown(pointer: Int, x: Float, y: Float, secondary: Boolean = false) {
    // The initials editor takes every touch, so no game or menu contact is created.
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
    if (screen == Screen.PLAY && RecoveredRaidersMenu.applies(id) && model?.over == true) {
      if (raidersResultMenuTouch) click(x, y)
      return
    }
    // While paused, only the pause-menu rows act on a touch.
    if (raidersPause) {
      val row = targets.any { it.label in listOf("Resume", "Restart", "Main menu") && it.contains(x, y) }
      if (row) { click(x, y); return }
    }
    if (raidersPauseLocked) return
    if (screen == Screen.PLAY && game is PlinkoGame) {
      // Only the first pointer drives Plinko. Other pointers are ignored until it lifts or
      // cancels.
      if (plinkoPointer == null) {
        plinkoPointer = pointer
        (game as PlinkoGame).pointerDown(x, y, width, height)
      }
      return
    }
    if (screen == Screen.PLAY && id == GameId.JUGGLING && !arcadeMenuTouch) {
      val side = if (x < width / 2f) 0 else 1
      // A side already owned by another contact leaves this one unassigned (-1).
      val assignedSide = if (contacts.values.any { it.jugglingSide == side }) -1 else side
      contacts[pointer] = Contact(x, y, null, false, false, jugglingSide = assignedSide)
      moveJugglingPaddle(assignedSide, x)
      return
    }
    val steering = screen == Screen.PLAY && simpleTouch && !arcadeMenuTouch &&
      settings.touchMode == 2
    val mining = steering && id == GameId.MINING
    // Only the first primary contact steers; later or secondary contacts take a button instead.
    val ownsSteering = steering && !secondary && contacts.values.none { it.steering }
    val zone = when {
      mining && (secondary || !ownsSteering) -> Action.A
      mining -> null
      secondary && screen == Screen.PLAY -> Action.B
      steering && id == GameId.RACER ->
        if (contacts.values.any { it.action == Action.A }) Action.B else if (steering) Action.A else touchAction(x, y)
      else -> if (steering) Action.A else touchAction(x, y)
    }
    // Contacts made outside play are flagged as menu contacts, so later moves only scroll or
    // click.
    contacts[pointer] = Contact(x, y, zone, ownsSteering, screen != Screen.PLAY, miningHold = mining && ownsSteering)
    if (zone != null) press(zone, "pointer:$pointer")
  }

  fun pointerMove(pointer: Int, x: Float, y: Float) {
    if (initialsEditor != null) { val start = initialsContact; if (start == null || start.first != pointer) return
      // Each 28 px of upward drag cycles the initials one step, and downward drag cycles back. The
      // anchor advances only by the steps used, so the remainder carries over. For example, a drag
      // from y=100 to y=40 gives 2 steps and a new anchor of 44.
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
    // A mining hold counts as moved after 6 px, so its fire releases early. Other contacts need 12
    // px.
    if (Math.hypot((x - contact.x).toDouble(), (y - contact.y).toDouble()).toFloat() > if (contact.miningHold) 6f else 12f) contact.moved = true
    // Moving a mining hold releases its fire.
    if (contact.miningHold && contact.moved && contact.action != null) {
      release(Action.A, "pointer:$pointer")
      contact.action = null
    }
    if (contact.menu) return
    // A 64 px offset from the touch-down point is full deflection. A 32 px offset to the right
    // gives 0.5, and anything beyond 64 px clamps to ±1.
    if (contact.steering) { input.touchX = ((x - contact.x) / 64f).coerceIn(-1f, 1f); return }
    val omok = game as? OmokGame
    if (wear && omok != null && omok.phase == OmokGame.Phase.PLAY && contact.action == null) {
      // Drags step the cursor one cell per 24 px.
      while (Math.abs(x - contact.lastX) >= 24f) { val s = if (x > contact.lastX) 1 else -1; omok.press(if (s > 0) Action.RIGHT else Action.LEFT); contact.lastX += s * 24f }
      while (Math.abs(y - contact.lastY) >= 24f) { val s = if (y > contact.lastY) 1 else -1; omok.press(if (s > 0) Action.DOWN else Action.UP); contact.lastY += s * 24f }
    } else if (contact.action == null) dragGame(x, y)
  }

  fun pointerUp(pointer: Int, x: Float, y: Float) {
    if (initialsEditor != null) {
      // A touch that cycled letters does not also click.
      initialsContact?.let { if (it.first == pointer) { if (!initialsMoved) click(x, y); initialsContact = null } }
      return
    }
    if (screen == Screen.ONLINE) { onlineView.pointerUp(pointer, x, y); return }
    if (screen == Screen.PLAY && game is PlinkoGame) {
      if (plinkoPointer == pointer) { plinkoPointer = null; (game as PlinkoGame).pointerUp(x, y, width, height) }
      return
    }
    val contact = contacts.remove(pointer) ?: return
    // Juggling contacts hold no action, so lifting one has nothing to release.
    if (contact.jugglingSide != null) return
    contact.action?.let { release(it, "pointer:$pointer") }
    if (contact.steering) input.touchX = 0f
    // A mining hold ends without a click or menu scroll.
    if (contact.miningHold) return
    // On menus, a vertical swipe over 35 px turns the page instead of clicking. An upward swipe
    // goes to the next page.
    if (contact.menu && Math.abs(y - contact.y) > 35f) { scrollMenu(if (y < contact.y) 1 else -1); return }
    // A tap only clicks when the contact held no action, never passed the move threshold and
    // lifted within 18 px of where it went down.
    if (contact.action == null && !contact.moved && Math.hypot((x - contact.x).toDouble(), (y - contact.y).toDouble()).toFloat() < 18f) click(x, y)
  }

  fun pointerCancel(pointer: Int) {
    if (initialsEditor != null) {
      initialsContact?.let { if (it.first == pointer) initialsContact = null }
      return
    }
    if (screen == Screen.ONLINE) { onlineView.pointerCancel(pointer); return }
    if (plinkoPointer == pointer) { plinkoPointer = null; (game as? PlinkoGame)?.pointerCancel(); return }
    val contact = contacts.remove(pointer) ?: return
    contact.action?.let { release(it, "pointer:$pointer") }
    if (contact.steering) input.touchX = 0f
  }

  fun scrollMenu(direction: Int) {
    if (raidersPauseLocked) return
    if (initialsEditor != null) { initialsEditor?.cycle(direction); return }
    if (screen == Screen.ONLINE) { onlineView.scroll(direction); return }
    if (screen == Screen.PLAY) return
    // The page stays within 0..menuPageCount-1. A count of 0 or 1 pins it to page 0.
    menuPage = (menuPage + direction).coerceIn(0, Math.max(0, menuPageCount - 1))
    selected = 0
    if (raidersPause) raidersPauseDecision.focus(raidersPauseFocus)
  }

  fun isPlaying() = screen == Screen.PLAY
  /** Scale of the presented surface for the current screen. */
  fun presentationScale(w: Float, h: Float): Float = when {
    // The surface fits a 400x360 layout while editing initials. For example, an 800x1050 surface
    // gives min(2, 1.5) = 1.5.
    initialsEditor != null -> min(w / 400f, h / 360f)
    // Menus on non-wear devices fit a 400x700 layout. Play and wear fit width only.
    !isPlaying() && !wear -> min(w / 400f, h / 700f)
    else -> w / 400f
  }
  /** Active rhythm song, whether inside a session or standalone. */
  val rhythmGame: BeatzGame? get() = (game as? BeatzSession)?.song ?: game as? BeatzGame
  val rhythmTime: Float? get() = rhythmGame?.songTime
  val rhythmBpm: Float? get() = rhythmGame?.bpm

  fun message(text: String) { toast = text; toastTime = 3f }

  fun start(seed: Int = now().toInt()) {
    // Pause actions from the previous run must not fire in the new one.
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
        // For MINING, miningSoundRandom must be supplied. Otherwise this throws
        // IllegalStateException.
        MiningGame(settings.snapshot(), seed, checkNotNull(miningSoundRandom), gameRandom)
      }
      GameId.PLINKO -> PlinkoGame(settings.snapshot(), seed, storage, now)
      else -> createGame(id, settings.snapshot(), seed)
    }
    mode = settings.modeKey(id)
    screen = Screen.PLAY; selected = 0; menuPage = 0; recorded = false; accumulator = 0f; runStartingStage = 1; runRecorder = OnlineRunRecorder(id, seed)
    // An empty leaderboard gives 0, and a negative top score is raised to 0.
    val priorBest = leaderboards.entries(id.id, mode).firstOrNull()?.score?.coerceAtLeast(0) ?: 0
    when (val model = game) {
      is MiningGame -> model.priorBestScore = priorBest
      is HoppingGame -> model.priorBestScore = priorBest
      is JugglingGame -> model.priorBestScore = priorBest
      is LandingGame -> model.priorBestScore = priorBest
    }
    (game as? FlappyGame)?.bestScore = leaderboards.entries(id.id, mode).firstOrNull()?.score ?: 0
    (game as? Beatz2Session)?.bestRating = { song, difficulty -> ratingFor(this, song, difficulty) }
    (game as? TableturfGame)?.roundPresentation = wear
    if (wear && game is OmokGame) game?.press(Action.B)
    calibrateRequested = true
  }

  /** Pauses the run once while the host is in the background and drops queued feedback. */
  fun onHostPause() {
    // Repeated pauses are ignored until hostSuspended is cleared.
    if (hostSuspended) return
    hostSuspended = true
    // Only Plinko play or the Flappy title screen is marked to resume when the host returns.
    resumeAfterHost = screen == Screen.PLAY && (
      id == GameId.PLINKO || (game as? FlappyGame)?.isTitle == true)
    (game as? PlinkoGame)?.onBackground()
    pause()
    drainFeedback()
    game?.drainFeedback()
  }
}
