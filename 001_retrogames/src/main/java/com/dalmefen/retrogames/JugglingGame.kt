/*
 * Runs a two-paddle juggling game on a fixed 60 Hz step. update turns real time into ticks and, on
 * each tick, runs the countdown, play or result-wait phase. Taps, sticks and shoulder buttons move
 * a left and a right paddle, which catch fish and coins. Fish and coins share one list, balls, and
 * are stored in source-world units that view-scaled accessors convert. Each fish moves from queued
 * (mode 2 with a serial) to flight (mode 3) to removal (mode 0). Progression, hearts, floating
 * text and the crowd are helpers called in a fixed order every tick. Catch returns and coin
 * placement draw from one random stream, so the order of those calls shapes each run.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

// Source coordinates use a 1280-by-960 world with origin at screen center and
// y increasing upward; the public accessors map them onto a 360-by-360 view.
class JugglingGame(settings: Settings, seed: Int) :
    BaseGame(GameId.JUGGLING, settings, seed),
    RaidersResponsiveGame {
    override var roundPresentation: Boolean = false
    override var compactPresentation: Boolean = false

    /**
     * COUNTDOWN lasts 121 ticks and RESULT_WAIT lasts 60. PLAY ends only when lives reach zero,
     * and RESULT is left only through a request read by consumeRequest.
     */
    enum class Phase { COUNTDOWN, PLAY, RESULT_WAIT, RESULT }

    /**
     * Holds a fish or a coin (gem) in source-world units, with velocities in source units per 60
     * Hz tick. The Unit first parameter only separates this primary constructor from the view-unit
     * one below.
     */
    data class Ball(
        val nativeCoordinates: Unit,
        var sourceX: Float,
        var sourceY: Float,
        var sourceVx: Float,
        var sourceVy: Float,
        val gem: Boolean = false,
        val rare: Boolean = false
    ) {
        /**
         * Converts view coordinates and per-second view velocities into source units. For example,
         * x 90 and y 63.75 give sourceX (90/360)·1280 − 640 = −320 and sourceY 480 − 170 = 310. vy
         * is negated because view y grows downward.
         */
        constructor(x: Float, y: Float, vx: Float, vy: Float, gem: Boolean = false) : this(
            Unit,
            (x / 360f) * 1280f - 640f,
            480f - (y / 360f) * 960f,
            ((vx / 60f) / 360f) * 1280f,
            (-(vy / 60f)) / 360f * 960f,
            gem
        )
        /**
         * These accessors invert the constructor's mapping, so writing x and reading it back
         * returns the same value up to float rounding. vx and vy report per-second view speeds
         * derived from per-tick source speeds.
         */
        var x: Float
            get() = ((sourceX + 640f) * 360f) / 1280f
            set(value) { sourceX = (value * 1280f) / 360f - 640f }
        var y: Float
            get() = ((480f - sourceY) * 360f) / 960f
            set(value) { sourceY = 480f - (value * 960f) / 360f }
        var vx: Float
            get() = ((sourceVx * 60f) * 360f) / 1280f
            set(value) { sourceVx = ((value * 1280f) / 360f) / 60f }
        var vy: Float
            get() = (-(sourceVy * 60f)) * 360f / 960f
            set(value) { sourceVy = ((-value) * 960f) / 360f / 60f }
        /**
         * Set on a fish's catch. Only bounced fish advance their spin animation.
         */
        var bounced = false
        var spin = 0f
        /**
         * Ticks left before a queued fish may be released. It is kept equal to delay minus wait
         * and is never negative.
         */
        var respawnTicks = 0
        /**
         * Mode 3 means in flight, where the ball can be caught or can fall. Mode 2 means queued
         * after a spawn. Mode 0 marks the ball for removal at the end of the tick.
         */
        internal var mode = 3
        internal var wait = 0
        internal var delay = 0
        /**
         * Non-negative while the fish is queued. Only the queued fish with the lowest serial is
         * considered for release, and release resets the serial to −1.
         */
        internal var serial = -1
        internal var type = 0
        /**
         * Coins use the lighter constant. Fish gravity is overwritten by every spawn and every
         * catch.
         */
        internal var gravity = if (gem) 0.08f else 0.14897959f
        internal var speed = 1f
        internal var spinFrame = 0f
        internal var spinSpeed = 0f
    }

    /**
     * frame counts up once per tick, and the effect is dropped when frame reaches 11.
     */
    data class DashEffect(val x: Float, val y: Float, val left: Boolean, var frame: Int = 0)

    /**
     * Read once at construction, so it holds the best score from before this round.
     */
    internal var priorBestScore = settings.bestScore(id)
    var phase = Phase.COUNTDOWN
        private set
    internal var musicStarted = false
        private set
    var resultFocus = 0
        private set
    internal val resultDecision = RecoveredRaidersResultDecision()
    private var phaseTicks = 0

    enum class Request { RESTART, HOME, SCORES }
    private var request: Request? = null
    /**
     * Returns the pending request and clears it, so only one caller sees each request.
     */
    fun consumeRequest(): Request? = request.also { request = null }
    /**
     * Distinct for each difficulty setting.
     */
    val modeKey = "juggling-native-v4-d${settings.difficulty}"

    val balls: MutableList<Ball> = mutableListOf()
    /**
     * Two reusable rare coins. Mode 0 keeps them out of play until clearCoins gives a slot a
     * birth, and the same instances are re-added to balls after each removal.
     */
    private val rareCoins = List(2) { Ball(Unit, 0f, 0f, 0f, 0f, true, true).apply { mode = 0 } }
    /**
     * Counts up to 240 and is reset to 0 by a perfect clear. perfectClear stays true while the
     * counter is below 180, which is 180 ticks or three seconds at 60 Hz.
     */
    private var perfectClearFrame = 240
    val perfectClear: Boolean get() = perfectClearFrame < 180
    data class RewardText(val text: String, val x: Float, val y: Float, val frame: Float)
    data class LifeHeart(val x: Float, val y: Float, val frame: Float)
    internal val nativeFloatText = RecoveredJugglingFloatText()
    internal val nativeHearts = RecoveredJugglingHearts()
    val lifeHearts: List<LifeHeart>
        get() = nativeHearts.pool.filter { it.mode in 1..3 && it.paneFlags and 1 != 0 }.map {
            LifeHeart(it.paneX, it.paneY, it.clock.frame)
        }
    val hudLifeFrames: List<Float> get() = nativeHearts.hudFrames
    private var lifeLossNoticeTicks = 0
    // One shared random stream drives fish returns and coin placement.
    internal val nativeRandom = RecoveredMiningSpawn.RandomState(123456789, 362436069, 521288629, seed)
    /**
     * The crowd receives the shared stream plus a second stream, seeded from the same seed under a
     * different xor mask.
     */
    internal val nativeCrowd = RecoveredJugglingCrowd(
        nativeRandom,
        RecoveredMiningSpawn.RandomState(123456789, 362436069, 521288629, seed xor 0x42656174)
    )
    private val crowdRhythm = RecoveredJugglingRhythm()
    private var crowdMusicSample = 0
    private var crowdPlayback: (() -> Long)? = null
    private var crowdFollowingPlayback = false
    /**
     * A null provider, or one that returns a negative frame, makes the crowd rhythm free-run
     * instead of following playback.
     */
    fun followPlaybackFrames(provider: (() -> Long)?) {
        crowdPlayback = provider
    }
    /**
     * On each tick, either converts the playback position to a music frame or advances the
     * free-running sample by 800 modulo 2526963. For example, 2526800 becomes 637 on the next
     * step. On the first tick that follows playback, previous is set to the same frame, so the
     * first observation compares the frame with itself rather than with the free-running position.
     */
    private fun tickCrowdMusic() {
        val playback = crowdPlayback?.invoke()?.takeIf { it >= 0L }
        if (playback != null) {
            val frame = OriginalBeatzTimeline.sourceFrame(
                playback,
                2526963,
                0
            )
            if (!crowdFollowingPlayback) crowdRhythm.previous = frame
            crowdFollowingPlayback = true
            crowdMusicSample = frame
        } else {
            crowdFollowingPlayback = false
            crowdMusicSample = (crowdMusicSample + 800) % 2526963
        }
        crowdRhythm.observe(crowdMusicSample, nativeCrowd.pool)
    }
    data class Spectator(val x: Float, val y: Float, val frames: List<Float>, val order: List<Int>)
    val spectators: List<Spectator>
        get() = nativeCrowd.pool.filter { it.mode != 0 }.map {
            Spectator(it.paneX, it.paneY, it.clocks.map { clock -> clock.frame }, it.order.toList())
        }

    /**
     * Coins are excluded. The crowd sees each fish's source position and mode.
     */
    private fun crowdFish(): List<RecoveredJugglingCrowd.Fish> = balls
        .filter { !it.gem }
        .map { RecoveredJugglingCrowd.Fish(it.sourceX, it.sourceY, it.mode) }
    val rewardText: List<RewardText>
        get() = nativeFloatText.pool.filter { it.mode == 2 && it.paneFlags and 1 != 0 }.map {
            RewardText(it.text, it.paneX, it.paneY, it.clocks[2].frame)
        }
    /**
     * Paddle positions are kept in source units. At these starting values the view getters give
     * 81.5625 and 278.4375, and the setters convert view values back.
     */
    private var leftSource = -350f
    private var rightSource = 350f
    private var left: Float
        get() = (leftSource + 640f) * 360f / 1280f
        set(value) { leftSource = value * 1280f / 360f - 640f }
    private var right: Float
        get() = (rightSource + 640f) * 360f / 1280f
        set(value) { rightSource = value * 1280f / 360f - 640f }
    /**
     * Grows with each fish catch and is copied to every fish's speed at the end of a tick, never
     * exceeding 2.
     */
    private var ballSpeed = 1f
    /**
     * Toss counters restart at 0 on a catch and count up to 24 (left) or 16 (right). Until a
     * counter reaches its cap, that paddle's run animation is left alone.
     */
    internal var leftTossFrame = 24
        private set
    internal var rightTossFrame = 16
        private set
    internal var leftMoveFrame = 0f
        private set
    internal var rightMoveFrame = 0f
        private set
    private var leftMoveSpeed = 0f
    private var rightMoveSpeed = 0f
    private var leftVelocity = 0f
    private var rightVelocity = 0f
    internal var leftSliding = false
        private set
    internal var rightSliding = false
        private set
    private var leftFacing = true
    private var rightFacing = true
    /**
     * Shoulder state from the previous tick, so a dash starts only on the tick a button goes down.
     */
    private var leftDashHeld = false
    private var rightDashHeld = false
    internal var leftUseMove = false
        private set
    internal var rightUseMove = false
        private set
    internal val dashEffects = mutableListOf<DashEffect>()

    /**
     * Unspent real time in seconds, consumed in steps of 1/60.
     */
    private var accumulator = 0.0
    internal var leftMoving = false
        private set
    internal var rightMoving = false
        private set
    /**
     * Plays every sound the event triggers and leaves feedback set to the last one played.
     */
    private fun soundEvent(name: String) {
        for (played in sounds.event(name)) {
            feedback = played
        }
    }
    private val sounds = OriginalJugglingSounds(seed)
    private val progression = RecoveredJugglingProgression()
    private var lastCatchLeft = true
    private var scheduledFish = false
    /**
     * Queues a fish again on one side. spawn receives the number of other queued fish already on
     * that side. The type comes from the fish's index among all fish. Velocity, spin and bounce
     * state are cleared, so the fish returns as one that has not yet been caught.
     */
    private fun spawnFish(ball: Ball, leftSide: Boolean, first: Boolean = false) {
        val fish = balls.filter { !it.gem }
        val waiting = fish.filter { it !== ball && it.serial >= 0 }
        val spawn = RecoveredJugglingPhysics.spawn(
            leftSide,
            waiting.count { (it.sourceX < 0f) == leftSide },
            first
        )
        ball.sourceX = spawn.x
        ball.sourceY = spawn.y
        ball.sourceVx = 0f
        ball.sourceVy = 0f
        ball.gravity = spawn.gravity
        ball.delay = spawn.delay
        ball.wait = 0
        ball.mode = 2
        // Sets the serial one above the highest queued serial, so release follows queue order.
        // With queued serials 0 and 2 the new serial is 3; with none queued it is 0.
        ball.serial = (waiting.maxOfOrNull { it.serial } ?: -1) + 1
        ball.type = RecoveredJugglingPhysics.type(fish.indexOfFirst { it === ball })
        ball.bounced = false
        ball.spin = 0f
        ball.spinFrame = 0f
        ball.spinSpeed = 0f
        ball.respawnTicks = spawn.delay
    }
    /**
     * Starts with one fish queued at view (90, 63.75), which is source (−320, 310), with serial 0
     * so it is released first. The crowd is seeded under another xor mask, and the countdown sound
     * for tick 0 plays at once.
     */
    init {
        balls += Ball(90f, 63.75f, 0f, 0f).apply { mode = 2; serial = 0 }
        nativeCrowd.initialize(seed xor 0x53656174, crowdFish())
        sounds.countdown(0)?.let(::emitSound)
    }

    val usesMenuTouch: Boolean get() = phase == Phase.RESULT
    val countdownDigit: Int get() = ObservedJugglingFlow.countdown(phaseTicks)
    /**
     * Reports 60 once the result panel is shown, and otherwise the ticks spent in the current
     * phase.
     */
    internal val resultFrame get() = if (phase == Phase.RESULT) 60 else phaseTicks
    val musicFrame get() = crowdMusicSample
    val followsMusicPlayback get() = crowdFollowingPlayback
    val leftPaddleX get() = left
    val rightPaddleX get() = right
    val lives get() = nativeHearts.lives
    /**
     * Taps from callers that give no viewport size are read against the 360 by 360 view.
     */
    override fun tap(x: Float, y: Float) = tapViewport(x, y, 360f, 360f)

    data class ResultLayout(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val rowHeight: Float
    )
    fun resultLayout(width: Float, height: Float): ResultLayout {
        val g = RecoveredRaidersResult.layout(width, height, roundPresentation, compactPresentation)
        return ResultLayout(g.x, g.y, g.width, g.height, g.rowHeight)
    }
    /**
     * Sizes of zero or less are ignored. In the result phase a tap picks one of the panel's two
     * bottom rows. During play, the tap's world x moves the paddle on that side, split at view x
     * 180. Other phases ignore taps.
     */
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        if (phase == Phase.RESULT) {
            if (!resultDecision.acceptsPointer) return
            val layout = resultLayout(width, height)
            val left = layout.x
            if (x !in left..(left + layout.width)) return
            // Only the bottom two rows of the result panel are selectable.
            val top = layout.y + layout.height - layout.rowHeight * 2
            if (y < top || y >= layout.y + layout.height) return
            // For example, with a panel at y 100, height 200 and row height 40, top is 220. A tap
            // at y 265 gives 45/40, truncated to 1, which is the lower row.
            resultFocus = ((y - top) / layout.rowHeight).toInt().coerceIn(0, 1)
            resultDecision.select(resultFocus, true)
        } else if (phase == Phase.PLAY) {
            val layout = RaidersLayout(width, height, roundPresentation, compactPresentation)
            val worldX = layout.worldX(x)
            // These limits match the source clamps in advance: 19.6875 maps to −570 and 154.6875
            // to −90, while 189.14062 and 350.85938 map to about 32.5 and 607.5.
            if (worldX < 180f) left = worldX.coerceIn(19.6875f, 154.6875f)
            else right = worldX.coerceIn(189.14062f, 350.85938f)
        }
    }

    /**
     * Only sides 0 and 1 move a paddle, only during play, and with the same limits as taps.
     */
    fun movePaddle(side: Int, worldX: Float) {
        if (phase != Phase.PLAY) return
        when (side) {
            0 -> left = worldX.coerceIn(19.6875f, 154.6875f)
            1 -> right = worldX.coerceIn(189.14062f, 350.85938f)
            else -> Unit
        }
    }

    /**
     * Key input reaches the result panel only while it is shown and not busy. Any direction
     * toggles between the two rows, and A selects. B and X set their request directly, without
     * going through the panel's decision.
     */
    override fun press(action: Action) {
        if (phase != Phase.RESULT || resultDecision.busy) return
        when (action) {
            Action.UP, Action.DOWN, Action.LEFT, Action.RIGHT -> {
                resultFocus = 1 - resultFocus
                resultDecision.focus(resultFocus)
            }
            Action.A -> resultDecision.select(resultFocus)
            Action.B -> request = Request.HOME
            Action.X -> request = Request.SCORES
            else -> Unit
        }
    }

    /**
     * Non-finite or non-positive dt is ignored. While the result panel is shown, only the panel's
     * decision timer runs. A returned choice becomes RESTART for retry and HOME for any other
     * choice.
     */
    override fun update(dt: Float, input: Input) {
        if (!dt.isFinite() || dt <= 0f) return
        if (phase == Phase.RESULT) {
            resultDecision.update(dt)?.let {
                request = if (it == RecoveredRaidersResultDecision.Choice.RETRY) Request.RESTART else Request.HOME
            }
            return
        }
        accumulator += dt.toDouble()
        // The 1e-7 slack lets accumulated time that falls a hair under 1/60 through rounding still
        // run a tick. The loop also stops as soon as the result panel appears, dropping any
        // leftover time.
        while (accumulator + 1e-7 >= 1.0 / 60.0 && phase != Phase.RESULT) {
            accumulator -= 1.0 / 60.0
            perfectClearFrame = (perfectClearFrame + 1).coerceAtMost(240)
            nativeFloatText.tickActors()
            nativeHearts.tickActors()
            if (lifeLossNoticeTicks > 0) lifeLossNoticeTicks--
            when (phase) {
                Phase.COUNTDOWN -> {
                    nativeCrowd.observeFish(crowdFish())
                    nativeCrowd.tickActors()
                    // Recording shoulder state during the countdown means a button held into play
                    // does not count as a fresh dash press on the first play tick.
                    leftDashHeld = input.held.contains(Action.L) || input.held.contains(Action.ZL)
                    rightDashHeld = input.held.contains(Action.R) || input.held.contains(Action.ZR)
                    phaseTicks++
                    sounds.countdown(phaseTicks)?.let(::emitSound)
                    // Play begins after 121 countdown ticks, just over two seconds.
                    if (phaseTicks >= 121) {
                        phase = Phase.PLAY
                        phaseTicks = 0
                    }
                }
                Phase.PLAY -> {
                    musicStarted = true
                    tickCrowdMusic()
                    nativeCrowd.tickActors()
                    advance(input)
                }
                Phase.RESULT_WAIT -> {
                    nativeCrowd.tickActors()
                    phaseTicks++
                    if (phaseTicks >= 60) {
                        phase = Phase.RESULT
                        phaseTicks = 0
                    }
                }
                Phase.RESULT -> Unit
            }
            // Clocks advance after the actor updates of every phase, including the countdown and
            // the result wait.
            nativeFloatText.tickClocks()
            nativeHearts.tickClocks()
            nativeCrowd.tickClocks()
        }
    }

    // One fixed 60 Hz simulation step.
    private fun advance(input: Input) {
        // The step runs in this order: paddles and their animation, ball motion, falls and missed
        // coins, at most one release, catches, progression and coin births, new fish, removal of
        // mode-0 balls, and the game-over check.
        elapsed += 1f / 60f
        leftMoveFrame = RecoveredRaidersMath.animationStep(leftMoveFrame, leftMoveSpeed, 1f, 15, 1).frame
        rightMoveFrame = RecoveredRaidersMath.animationStep(rightMoveFrame, rightMoveSpeed, 1f, 15, 1).frame
        dashEffects.forEach { it.frame++ }
        dashEffects.removeAll { it.frame >= 11 }
        // Holding B hands the main stick's x to the right paddle. It is added to the right stick,
        // clamped to −1..1, and the left paddle gets no input.
        val lx = if (input.held.contains(Action.B)) 0f else input.x
        val rx = ((if (input.held.contains(Action.B)) input.x else 0f) + input.rightX).coerceIn(-1f, 1f)
        val leftHeld = input.held.contains(Action.L) || input.held.contains(Action.ZL)
        val rightHeld = input.held.contains(Action.R) || input.held.contains(Action.ZR)
        // A dash is requested only when a shoulder button is down now and was not down on the last
        // tick.
        val leftStep = RecoveredJugglingMovement.step(leftSource, leftVelocity, leftSliding, leftFacing, lx, leftHeld && !leftDashHeld)
        val rightStep = RecoveredJugglingMovement.step(rightSource, rightVelocity, rightSliding, rightFacing, rx, rightHeld && !rightDashHeld)
        leftSource = leftStep.x
        rightSource = rightStep.x
        leftVelocity = leftStep.velocity
        rightVelocity = rightStep.velocity
        leftSliding = leftStep.sliding
        rightSliding = rightStep.sliding
        leftFacing = leftStep.facingLeft
        rightFacing = rightStep.facingLeft
        leftDashHeld = leftHeld
        rightDashHeld = rightHeld
        // Velocities are captured before the position clamp, which leaves velocity untouched. A
        // paddle pressed against its limit therefore still counts as moving for the run animation.
        val commandedLeftVector = leftVelocity
        val commandedRightVector = rightVelocity
        leftSource = leftSource.coerceIn(-570f, -90f)
        rightSource = rightSource.coerceIn(32.5f, 607.5f)
        // The effect is placed behind the paddle: 60 source units to the right when the left
        // paddle moves left, and to the left otherwise. The right paddle uses 17.5.
        if (leftStep.dashStarted) dashEffects += DashEffect(leftSource + if (leftVelocity < 0f) 60f else -60f, -400f, leftVelocity < 0f)
        if (rightStep.dashStarted) dashEffects += DashEffect(rightSource + if (rightVelocity < 0f) 17.5f else -17.5f, -405f, rightVelocity < 0f)
        // slides receives the right paddle's dash flag first, then the left paddle's.
        OriginalJugglingSounds.slides(
            if (rightStep.dashStarted) 1 else 0,
            if (leftStep.dashStarted) 1 else 0
        ).forEach(::soundEvent)
        leftTossFrame = (leftTossFrame + 1).coerceAtMost(24)
        rightTossFrame = (rightTossFrame + 1).coerceAtMost(16)
        leftMoving = commandedLeftVector != 0f
        rightMoving = commandedRightVector != 0f
        // The run animation only takes over once the toss animation has finished.
        if (leftTossFrame >= 24) if (!leftMoving) { leftMoveFrame = 0f; leftMoveSpeed = 0f; leftUseMove = false } else {
            // The speed is positive when the paddle moves left (negative velocity) and negative
            // when it moves right. Starting from rest, a negative speed begins at frame 15 of the
            // 15-frame loop and a positive one at 0.
            val speed = RecoveredRaidersMath.fused(abs(commandedLeftVector) / 14.2f, 0.59999996f, 0.3f) *
                if (commandedLeftVector < 0f) 1 else -1
            if (leftMoveSpeed == 0f) leftMoveFrame = if (speed < 0f) 15f else 0f
            leftMoveSpeed = speed
            leftUseMove = true
        }
        // While the right paddle slides, its run animation freezes on frame 15 with speed 0, but
        // only if it was running. The left paddle has no such case.
        if (rightSliding) {
            if (rightMoveSpeed != 0f) { rightMoveFrame = 15f; rightMoveSpeed = 0f; rightUseMove = true }
        } else if (rightTossFrame >= 16) if (!rightMoving) { rightMoveFrame = 0f; rightMoveSpeed = 0f; rightUseMove = false } else {
            val speed = RecoveredRaidersMath.fused(abs(commandedRightVector) / 14.2f, 0.70000005f, 0.4f) *
                if (commandedRightVector < 0f) 1 else -1
            // From rest, the right run starts at frame 15 for a negative speed and at 7.5
            // otherwise.
            if (rightMoveSpeed == 0f) rightMoveFrame = if (speed < 0f) 15f else 7.5f
            rightMoveSpeed = speed
            rightUseMove = true
        }
        // Coins use their own step, which updates only y velocity. Fish use the shared ball step
        // with their gravity, speed, mode and wait counter. Balls in mode 0 do not move.
        balls.forEach { ball ->
            if (ball.mode != 0 && ball.gem) {
                RecoveredJugglingCoins.step(ball.sourceX, ball.sourceY, ball.sourceVy).let { step ->
                    ball.sourceX = step.x; ball.sourceY = step.y; ball.sourceVy = step.velocity
                }
            } else if (ball.mode != 0) {
                val step = RecoveredRaidersMath.ballStep(ball.sourceX, ball.sourceY, ball.sourceVx, ball.sourceVy,
                    ball.gravity, ball.speed, ball.mode, ball.wait)
                ball.sourceX = step.x; ball.sourceY = step.y; ball.sourceVx = step.velocityX; ball.sourceVy = step.velocityY; ball.wait = step.wait
                ball.respawnTicks = (ball.delay - ball.wait).coerceAtLeast(0)
                if (ball.bounced) {
                    // Spin advances over a 39-frame animation, and the spin speed decays by a
                    // factor that depends on the fish type.
                    ball.spinFrame = RecoveredRaidersMath.animationStep(ball.spinFrame, ball.spinSpeed, 1f, 39, 1).frame
                    ball.spinSpeed *= RecoveredJugglingPhysics.spinDecay(ball.type)
                    ball.spin = -ball.spinFrame / 10f
                }
            }
        }
        // A fish that falls below the field costs a life and respawns while lives remain.
        balls.filter { it.mode == 3 && !it.gem && it.sourceY + 80f < -480f }.forEach { ball ->
            nativeHearts.setLives(lives - 1)
            nativeHearts.spawn(ball.sourceX)
            lifeLossNoticeTicks = 60
            progression.dropped()
            soundEvent("Fall")
            if (lives > 0) spawnFish(ball, ball.sourceX < 0f) else ball.mode = 0
        }
        // Only ordinary coins count as missed for progression. A rare coin that leaves play just
        // returns to mode 0 for reuse.
        balls.filter { it.gem && it.mode != 0 && RecoveredJugglingCoins.missed(it.sourceY) }.forEach {
            it.mode = 0
            if (!it.rare) progression.coinMissed()
        }
        // Only the queued fish with the lowest serial can be released, so at most one fish is
        // released per tick. Release needs its wait to reach its delay and every fish in flight to
        // permit it. With no fish in flight, all() is true.
        balls.filter { !it.gem && it.serial >= 0 }.minByOrNull { it.serial }?.let { release ->
            if (release.wait >= release.delay && balls.filter { !it.gem && it.mode == 3 }.all {
                    RecoveredJugglingPhysics.permitsRelease(
                        release.sourceX,
                        release.wait,
                        release.delay,
                        it.sourceX,
                        it.sourceY,
                        it.sourceVx,
                        it.type
                    )
                }) {
                release.mode = 3
                release.serial = -1
            }
        }
        // A fish scheduled by the previous tick's progression result is combined with one earned
        // by a catch this tick. Either way, at most one fish is added.
        var addFish = scheduledFish
        scheduledFish = false
        val leftHandY = -377.5f
        val rightHandY = -390f
        // Catches are resolved for fish first, then ordinary coins, then rare coins.
        for (kind in 0 until 3) for (ball in balls) {
            // Each ball is handled only in the pass matching its kind. Fish can be caught only
            // while sourceVy is not positive, that is, while not rising. Coins can be caught at
            // any vertical speed.
            if (kind == (if (!ball.gem) 0 else if (ball.rare) 2 else 1) && ball.mode == 3 && (ball.gem || !(ball.sourceVy > 0f))) {
                // The hand is chosen by which half of the field the ball is in, not by which
                // paddle is nearer.
                val left = ball.sourceX < 0f
                // Sliding widens the hand: 280 instead of 150 on the left, and 230 instead of 120
                // on the right.
                val hand = RecoveredRaidersCollision.Shape(
                    0,
                    if (left) leftSource else rightSource,
                    if (left) leftHandY else rightHandY,
                    1f,
                    if (left) if (leftSliding) 280f else 150f else if (rightSliding) 230f else 120f,
                    if (left) 85f else 60f
                )
                val probe = RecoveredRaidersCollision.Shape(
                    1,
                    ball.sourceX,
                    ball.sourceY,
                    1f,
                    if (ball.gem) RecoveredJugglingCoins.width(ball.rare) else 120f,
                    if (ball.gem) RecoveredJugglingCoins.width(ball.rare) else 120f
                )
                if (!RecoveredRaidersCollision.overlaps(probe, hand)) continue
                if (ball.gem) {
                    score += if (ball.rare) 100 else 15
                    ball.mode = 0
                } else {
                    // Each fish catch draws one return offset from the shared stream, so the
                    // number of catches changes where later coins appear.
                    RecoveredJugglingPhysics.returnedWithOffset(
                        ball.sourceX,
                        ball.sourceY,
                        ball.type,
                        RecoveredJugglingRandom.returnOffset(nativeRandom)
                    ).let {
                        ball.sourceVx = it.vx
                        ball.sourceVy = it.vy
                        ball.gravity = it.gravity
                        ball.spinSpeed = it.spinSpeed
                    }
                    ball.bounced = true
                    score += 30
                    lastCatchLeft = left
                    // Resetting the toss counter holds off the run animation until the toss
                    // finishes.
                    if (left) {
                        leftTossFrame = 0
                        leftMoveSpeed = 0f
                        leftUseMove = false
                    } else {
                        rightTossFrame = 0
                        rightMoveSpeed = 0f
                        rightUseMove = false
                    }
                    if (progression.tossed()) addFish = true
                    // Speed rises by 0.00045 per catch until it reaches 1.2, about 445 catches
                    // from 1. After that it rises by 0.0002 per catch and reaches the cap of 2
                    // after about 4000 more.
                    ballSpeed += if (ballSpeed >= 1.2f) 0.0002f else 0.00045f
                    ballSpeed = ballSpeed.coerceAtMost(2f)
                }
                // The popup shows the points just added and is placed at the catching hand, not at
                // the ball.
                val points = if (ball.gem) if (ball.rare) 100 else 15 else 30
                nativeFloatText.spawn(points, if (left) leftSource else rightSource, if (left) leftHandY else rightHandY)
                val catchSound = if (ball.gem)
                    if (ball.rare) "GetBigCoin" else "GetCoin"
                else if (left) "anim_L_Robot_00-Toss_play" else "anim_L_Ika_00-Toss_play"
                soundEvent(catchSound)
            }
        }
        // Bit 1 of the progression result adds one ordinary coin now, and bit 2 schedules a fish
        // for the next tick.
        val result = progression.tick()
        scheduledFish = result and 2 != 0
        if (result and 1 != 0) {
            balls += Ball(0f, 0f, 0f, 0f, true).apply {
                sourceX = RecoveredJugglingRandom.coinX(nativeRandom)
                sourceY = RecoveredJugglingCoins.birthY()
            }
        }
        // The fever flag passed to sounds is true only while lives remain, and it is computed from
        // the event state and the modes of ordinary coins.
        sounds.fever(
            lives > 0 && OriginalJugglingSounds.feverActive(
                progression.eventActive,
                balls.filter { it.gem && !it.rare }.map { it.mode }
            )
        ).forEach(::emitSound)
        // A perfect clear restarts the banner counter and makes the crowd jump. Each birth revives
        // a rare-coin slot at mode 3 and adds it to balls only if that same instance is not
        // already there.
        val clear = progression.clearCoins(balls.filter { it.gem && !it.rare }.map { it.mode }, rareCoins.map { it.mode })
        if (clear.perfect) { perfectClearFrame = 0; nativeCrowd.jump(); soundEvent("Perfect") }
        clear.births.forEach { birth ->
            rareCoins[birth.slot].apply {
                sourceX = birth.x; sourceY = RecoveredJugglingCoins.birthY(); sourceVx = 0f; sourceVy = 0f; mode = 3
            }.let { rare -> if (balls.none { it === rare }) balls += rare }
        }
        // The new fish is built at the starting spot, but spawnFish overwrites its position and
        // queues it on the side of the last catch.
        if (addFish && lives > 0) {
            val fish = Ball(90f, 63.75f, 0f, 0f)
            balls += fish
            spawnFish(fish, lastCatchLeft)
        }
        balls.filterNot { it.gem }.forEach { it.speed = ballSpeed }
        nativeCrowd.advance(crowdFish())
        // Balls set to mode 0 anywhere in this step are dropped here. This includes rare coins,
        // which stay referenced by rareCoins.
        balls.removeAll { it.mode == 0 }
        status = "$lives hearts · ${balls.count { !it.gem }} Salmonids"
        // Losing the last life ends play at the end of this tick and starts the 60-tick wait.
        if (lives <= 0) { over = true; phase = Phase.RESULT_WAIT; phaseTicks = 0; status = "Final score $score" }
    }

    override fun render(p: Painter) = renderGameplay(p, 360f, 360f)

    /**
     * Sizes of zero or less draw nothing.
     */
    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        // Picks the popup with the lowest frame. Reversing the list first makes a tie go to the
        // entry later in the pool.
        val reward = rewardText.asReversed().minByOrNull { it.frame }
        val playing = phase == Phase.COUNTDOWN || phase == Phase.PLAY
        RaidersLayout(width, height, roundPresentation, compactPresentation).render(
            p,
            id,
            score,
            lives.toString(),
            "LIVES",
            announcement = when {
                // Announcements appear only during the countdown or play. A life loss takes
                // precedence over points, and points take precedence over a perfect clear.
                !playing -> null
                lifeLossNoticeTicks > 0 -> "LIFE LOST"
                reward != null -> "POINTS ${reward.text}"
                perfectClear -> "PERFECT CLEAR"
                else -> null
            },
            showControls = playing
        ) { gameplay, viewportWidth, viewportHeight, hud ->
            JugglingPresentation.renderViewport(
                gameplay, viewportWidth, viewportHeight,
                leftPaddleX, rightPaddleX, balls, lives, score,
                leftTossFrame, rightTossFrame,
                leftMoveFrame, rightMoveFrame,
                leftUseMove, rightUseMove,
                false,
                perfectClear
            ) { crowdPainter, crowdWidth, crowdHeight ->
                nativeCrowd.render(crowdPainter, crowdWidth, crowdHeight)
            }
            // Each dash effect is drawn over the gameplay viewport, with its direction and current
            // frame passed as clips.
            dashEffects.forEach { effect ->
                val position = RecoveredJugglingPhysics.displayPosition(effect.x, effect.y, 40f, 40f)
                RaidersActor.bank("Twin_DashEffect").render(
                    gameplay,
                    viewportWidth,
                    viewportHeight,
                    position.first,
                    position.second,
                    RaidersActor.Clip("TypeDirection", if (effect.left) 1f else 0f),
                    RaidersActor.Clip("Anim", effect.frame.toFloat())
                )
            }
            nativeFloatText.render(gameplay, viewportWidth, viewportHeight)
            nativeHearts.render(gameplay, viewportWidth, viewportHeight)
            if (hud) JugglingPresentation.renderHud(
                gameplay,
                viewportWidth,
                viewportHeight,
                score,
                nativeHearts.hudFrames
            )
            // The countdown overlay stops at tick 120, one tick before play starts.
            if (phase == Phase.COUNTDOWN && phaseTicks < 120)
                ObservedJugglingFlow.render(gameplay, this, viewportWidth, viewportHeight)
        }
        // The result overlay is drawn on the full painter, outside the gameplay viewport.
        if (phase == Phase.RESULT_WAIT || phase == Phase.RESULT)
            ObservedJugglingFlow.render(p, this, width, height)
    }
}
