package com.dalmefen.retrogames

/** World-layer integration for the recovered robot and squid object behavior. */
class RecoveredHoppingWorld(withAnimation: Boolean = true) {

  /** Optional animation layer; null when the world is created without animation. */
  val animation: RecoveredHoppingAnimation? =
    if (withAnimation) RecoveredHoppingAnimation() else null

  var robot = RecoveredHoppingRobot.State(y = -377.5f, enabled = false)

  var squid = RecoveredHoppingSquid.State(x = -300.0f, y = 0.0f, vx = 0.0f, vy = 0.0f)

  /** Whether robot and squid overlapped on the latest advance. */
  var touching = false
    private set

  /** Whether the latest advance produced a rebound. */
  var lastRebound = false
    private set

  /** Score change from a fall on the latest advance. */
  var fallAward = 0
    private set

  /** Timer frames left after the recovery logic of the latest advance. */
  var timerAfterFall: Int? = null
    private set

  /** Positions saved at the start of the latest advance. */
  var robotOldX = 0.0f
    private set

  var robotOldY = 0.0f
    private set

  var squidOldX = 0.0f
    private set

  var squidOldY = 0.0f
    private set

  fun robotState(mode: Int) {
    animation?.robotState(mode)
    robot = robot.copy(gold = mode == 2)
  }

  fun squidState(mode: Int, freshGold: Boolean = false) {
    animation?.squidState(mode, squid.vy, freshGold)
    squid =
      squid.copy(
        gold = mode == 3,
      )
  }

  /**
   * Runs one logic frame and returns whether the squid rebounded off the robot.
   */
  fun advance(
    axis: Float,
    heldMask: Int,
    pressed: Boolean,
    enabled: Boolean,
    timerFrames: Int? = null,
    commands: (RecoveredHoppingWorld.() -> Unit)? = null,
    deferClocks: Boolean = false,
    onActorsUpdated: ((RecoveredHoppingWorld) -> Unit)? = null,
  ): Boolean {
    // Per-advance outputs are reset first; without a recovery run, timerAfterFall just echoes the
    // timer that was passed in.
    fallAward = 0
    timerAfterFall = timerFrames
    /* The robot's previous position is only saved while a hit-stop is
     * counting; the squid's previous position is saved every frame. */
    if (robot.hitStopCounter != 0) {
      robotOldX = robot.x
      robotOldY = robot.y
      animation?.beginRobotFrame()
    }
    squidOldX = squid.x
    squidOldY = squid.y

    // The enabled flag is written before the robot update, so that update already sees this
    // frame's value.
    robot =
      robot.copy(
        enabled = enabled,
      )
    robot =
      RecoveredHoppingRobot.update(
        robot,
        axis,
        heldMask,
        pressed,
        onJump = animation?.let { a -> { a.jump() } },
        onBeforeIntegrate = animation?.let { a ->
          { state -> a.beforeRobotIntegration(state) }
        },
      )
    // The animation layer may replace the squid state before it moves.
    squid = animation?.beforeSquidMove(squid) ?: squid
    squid =
      RecoveredHoppingSquid.move(
        squid,
        robot.highJumpCounter,
        robot.x,
        animation?.let { a -> { state -> a.beforeSquidGravity(state) } },
      )

    // Commands run after movement but before recovery and clamping, so any positions they set are
    // still constrained below.
    commands?.invoke(this)
    onActorsUpdated?.invoke(this)

    if (enabled && timerFrames != null) {
      val recovery = RecoveredHoppingRecovery.apply(squid, robot.x, robot.gold, timerFrames)
      squid = recovery.squid
      robot = robot.copy(gold = recovery.botMode == 2)
      timerAfterFall = recovery.timerFrames
      // The -600 award applies even when recovery leaves the timer at zero; the fall animation
      // only plays while frames remain.
      if (recovery.awarded) fallAward = -600
      if (recovery.awarded && recovery.timerFrames > 0) animation?.fall()
      if (recovery.awarded && recovery.timerFrames > 0 && recovery.botMode == 3) {
        animation?.robotState(3)
      }
    }

    // A gold robot is constrained and collided at 1.4 scale instead of 1.0.
    val (botBody, squidBody) =
      RecoveredHoppingBounds.constrain(
        RecoveredHoppingBounds.Body(
          robot.x,
          robot.y,
          robot.vx,
          robot.vy,
          if (robot.gold) 1.4f else 1.0f,
        ),
        RecoveredHoppingBounds.Body(
          squid.x,
          squid.y,
          squid.vx,
          squid.vy,
          squid.scale,
        ),
        squid.gold,
      )
    robot = robot.copy(x = botBody.x, y = botBody.y, vx = botBody.vx, vy = botBody.vy)
    squid = squid.copy(x = squidBody.x, y = squidBody.y, vx = squidBody.vx, vy = squidBody.vy)

    /* Collision is tested on the clamped positions, even while the robot is
     * disabled. */
    touching =
      RecoveredRaidersCollision.overlaps(
        RecoveredRaidersCollision.Shape(0, robot.x, robot.y, if (robot.gold) 1.4f else 1.0f, 150.0f, 85.0f),
        RecoveredRaidersCollision.Shape(0, squid.x, squid.y, squid.scale, if (squid.gold) 120.0f else 85.0f, if (squid.gold) 100.0f else 70.0f),
      )
    // A hit counts as an impact only when the squid's vertical speed is below the robot's, i.e. it
    // is closing from above.
    val impact = touching && squid.vy < robot.vy
    lastRebound = impact
    // The squid's vertical speed is captured before the rebound changes it, for the recovered
    // animation.
    val impactVelocity = squid.vy

    // Rebound receives plain overlap, not impact, so it also runs for touching squids that are not
    // closing.
    squid =
      RecoveredHoppingSquid.rebound(
        squid,
        RecoveredHoppingSquid.Bot(
          x = robot.x,
          vx = robot.vx,
          vy = robot.vy,
          width = 160.0f,
          scale = if (robot.gold) 1.4f else 1.0f,
          baseScale = 1.0f,
          gold = robot.gold,
          jumpDownPlaying = (animation?.robot?.get(5)?.speed ?: 0.0f) != 0.0f,
          landingPlaying = (animation?.robot?.get(6)?.speed ?: 0.0f) != 0.0f,
          highJumpCounter = robot.highJumpCounter,
        ),
        touching,
      )

    if (impact) {
      animation?.rebound(robot)
      if (squid.recovering) {
        squid = squid.copy(gold = false, recovering = false)
        animation?.recovered(impactVelocity)
      }
    }
    // With deferClocks set, the animation clock is not advanced here and the caller must tick it.
    if (!deferClocks) animation?.tick()
    return impact
  }
}
