/*
 * Runs a timed hopping round as a fixed-step state machine: update stores elapsed real time and
 * spends it in 1/60 s ticks, moving phase from COUNTDOWN through PLAY and TIME_UP to RESULT. Key
 * presses are stored in jumpHeld and jumpPressed, folded into a bit mask by heldMask and passed to
 * nativeScene once per tick. After each tick the scene's queued sound events are mapped through
 * originalSounds into feedback. In RESULT, keys and taps drive resultDecision, and its outcome
 * becomes a Request that the host collects with consumeRequest. The position getters and the timer
 * fields turn scene state into the values that rendering draws.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil

/**
 * Hopping game driven by the recovered native scene, stepped at a fixed 60 Hz.
 */
class HoppingGame(settings: Settings, seed: Int) : BaseGame(GameId.HOPPING, settings, seed),
    RaidersResponsiveGame {

    enum class Phase { COUNTDOWN, PLAY, TIME_UP, RESULT }
    enum class Request { RESTART, HOME, SCORES }

    /**
     * Read once at construction, so later changes to settings do not reach it unless it is
     * reassigned.
     */
    internal var priorBestScore = settings.bestScore(id)
    override var roundPresentation = false
    override var compactPresentation = false

    var phase = Phase.COUNTDOWN
        private set
    internal var musicStarted = false
        private set
    var resultFocus = 0
        private set
    internal val resultDecision =
        RecoveredRaidersResultDecision()

    private var request: Request? = null
    private var phaseTicks = 0
    private var accumulator = 0.0
    internal val nativeScene = RecoveredHoppingScene(seed)
    internal val nativeWorld: RecoveredHoppingWorld get() = nativeScene.world
    internal val nativeTimer: RecoveredHoppingTimer get() = nativeScene.timer
    internal val nativeGenerator: RecoveredHoppingGenerator get() = nativeScene.generator
    internal val nativeCoins: RecoveredHoppingCoins get() = nativeScene.coins
    private val originalSounds = OriginalHoppingSounds(seed)
    private var jumpHeld = false
    private var jumpPressed = false

    /**
     * The key carries the difficulty, so difficulty 2 gives a key ending in "-d2" and each
     * difficulty gets its own key.
     */
    val modeKey = "hopping-native-scene-v8-d${settings.difficulty}"

    init {
        // countdown(0) must return a sound, or checkNotNull throws IllegalStateException and
        // construction fails.
        emitSound(
            checkNotNull(originalSounds.countdown(0))
        )
    }

    /**
     * Returns the pending request and clears it, so each request is delivered once and a second
     * call returns null.
     */
    fun consumeRequest(): Request? = request.also { request = null }

    data class RewardText(val text: String, val x: Float, val y: Float, val frame: Float)

    /**
     * Holds at 60 in RESULT; otherwise it is the tick count of the current phase, such as 0 to 59
     * during TIME_UP.
     */
    internal val resultFrame: Int get() = if (phase == Phase.RESULT) 60 else phaseTicks
    val countdownDigit: Int get() = OriginalRaidersCountdown.digit(phaseTicks)

    /**
     * Keeps only mode-3 entries whose lowest paneFlags bit is set, and takes the frame from clock
     * 2 for positive entries and from clock 1 otherwise.
     */
    val rewardText: List<RewardText>
        get() = nativeScene.floatText.pool
            .filter { it.mode == 3 && (it.paneFlags and 1) != 0 }
            .map { RewardText(it.text, it.paneX, it.paneY,
                it.clocks[if (it.positive) 2 else 1].frame) }
    data class Enemy(
        var x: Float,
        var y: Float,
        val vx: Float,
        val gem: Boolean = false
        )
    /**
     * The timer counts 60 frames per second, so 90 frames gives 1.5.
     */
    val secondsRemaining: Float get() = nativeTimer.frames / 60f

    /**
     * Shifts scene x by 640 and scales it, so scene x 0 maps to 180, the middle of the 360-wide
     * view. Scene y is flipped, so a larger scene y is drawn higher up.
     */
    val playerX: Float get() = (nativeWorld.robot.x + 640f) * X_SCALE
    val playerY: Float get() = (480f - nativeWorld.robot.y) * Y_SCALE
    val squidX: Float get() = (nativeWorld.squid.x + 640f) * X_SCALE
    val squidY: Float get() = (480f - nativeWorld.squid.y) * Y_SCALE
    /**
     * Negated to match the flipped y axis, and multiplied by 60 to turn per-tick speed into
     * per-second speed.
     */
    val squidVelocityY: Float get() = -nativeWorld.squid.vy * 60f * Y_SCALE

    override fun press(action: Action) {
        // Outside COUNTDOWN and PLAY, only RESULT reacts, and only while resultDecision is not
        // busy. Presses during TIME_UP are dropped.
        if (phase != Phase.PLAY && phase != Phase.COUNTDOWN) {
            if (phase == Phase.RESULT && !resultDecision.busy) when (action) {
                Action.UP, Action.DOWN, Action.LEFT, Action.RIGHT -> {
                    // There are two choices, so any direction toggles focus between 0 and 1.
                    resultFocus = 1 - resultFocus
                    resultDecision.focus(resultFocus)
                }
                Action.A -> resultDecision.select(resultFocus)
                Action.B -> request = Request.HOME
                Action.X -> request = Request.SCORES
                else -> Unit
            }
            return
        }
        // jumpPressed is a one-tick edge flag, while jumpHeld stays set until release.
        if (action == Action.A) {
            jumpHeld = true
            jumpPressed = true
        }
    }

    override fun release(action: Action) {
        if (action == Action.A) jumpHeld = false
    }

    /**
     * Clears the stored jump state, so a lost release cannot leave the jump held.
     */
    override fun cancelInput() {
        jumpHeld = false
        jumpPressed = false
        // Keep the robot's state but reset its fifth and sixth fields to 0 and -1.
        val robot = nativeWorld.robot
        nativeWorld.robot = robot.copy(
            robot.component1(), robot.component2(), robot.component3(), robot.component4(),
            0, -1,
            robot.component7(), robot.component8(), robot.component9()
        )
    }

    override fun update(dt: Float, input: Input) {
        // A NaN, infinite, zero or negative dt is ignored, so it cannot corrupt the accumulator.
        if (!dt.isFinite() || dt <= 0f) return
        if (phase == Phase.RESULT) {
            // A non-null result means a choice has finished: RETRY maps to RESTART and any other
            // choice maps to HOME.
            resultDecision.update(dt)?.let {
                request = if (it == RecoveredRaidersResultDecision.Choice.RETRY) Request.RESTART
                          else Request.HOME
            }
            return
        }
        accumulator += dt
        // The 1e-7 slack lets an accumulator that rounding left just under STEP still run a tick.
        // The loop stops as soon as RESULT is reached.
        while (accumulator + 1e-7 >= STEP && phase != Phase.RESULT) {
            accumulator -= STEP
            when (phase) {
                Phase.COUNTDOWN -> {
                    phaseTicks++
                    val finished = phaseTicks >= 121
                    nativeScene.ready(input.x, heldMask(input), jumpPressed, finished)
                    nativeScene.sounds.forEach { feedback = originalSounds.event(it) }
                    // Cleared after a single tick, so one press triggers one jump.
                    jumpPressed = false
                    originalSounds.countdown(phaseTicks)?.let(::emitSound)
                    if (finished) {
                        phase = Phase.PLAY
                        phaseTicks = 0
                        status = "60.0"
                    }
                }
                Phase.PLAY -> advancePlay(input)
                Phase.TIME_UP -> {
                    phaseTicks++
                    if (phaseTicks >= 60) {
                        phase = Phase.RESULT
                        phaseTicks = 0
                    }
                }
                Phase.RESULT -> Unit
            }
        }
        // Discards leftover time once the round reaches RESULT.
        if (phase == Phase.RESULT) accumulator = 0.0
    }

    // Bit 0 is jump, 0x40000 is left and 0x80000 is right.
    private fun heldMask(input: Input): Int {
        // For example, holding A and RIGHT gives 0x80001.
        var held = if (jumpHeld || input.held.contains(Action.A)) 1 else 0
        if (input.held.contains(Action.LEFT)) held = held or 0x40000
        if (input.held.contains(Action.RIGHT)) held = held or 0x80000
        return held
    }

    private fun advancePlay(input: Input) {
        musicStarted = true
        val ended = nativeScene.advance(input.x, heldMask(input), jumpPressed)
        nativeScene.sounds.forEach { feedback = originalSounds.event(it) }
        jumpPressed = false
        elapsed = nativeTimer.elapsedFrames / 60f
        // The score is not copied on the ending tick, so it keeps the value from the previous
        // tick.
        if (!ended) score = nativeTimer.score
        // ceil rounds up, so 59.5 seconds remaining shows as "60s".
        status = "${ceil(secondsRemaining).toInt()}s · keep it bouncing"
        if (ended) {
            // Setting frames to zero makes the timer display read 00.0.
            nativeTimer.frames = 0; over = true; phase = Phase.TIME_UP; phaseTicks = 0; status = "Time up"
        }
    }
    data class ResultLayout(val x: Float, val y: Float, val width: Float, val height: Float,
                            val rowHeight: Float)

    fun resultLayout(width: Float, height: Float): ResultLayout =
        RecoveredRaidersResult.layout(
            width, height, roundPresentation, compactPresentation
        ).let { ResultLayout(it.x, it.y, it.width, it.height, it.rowHeight)
        }

    override fun tap(x: Float, y: Float) = tapViewport(x, y, 360f, 360f)
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        // Taps count only in RESULT and while resultDecision accepts pointer input.
        if (!usesMenuTouch || !resultDecision.acceptsPointer || width <= 0f || height <= 0f) return
        val l = resultLayout(width, height)
        // The hit area is the bottom two rows of the panel. With y 0, height 100 and rowHeight 20,
        // the area is 60 to 100, and a tap at 85 gives (85-60)/20 = 1.25, so focus is 1.
        if (x in l.x..(l.x + l.width) && y >= l.y + l.height - 2f * l.rowHeight && y < l.y + l.height) {
            resultFocus = ((y - (l.y + l.height - 2f * l.rowHeight)) / l.rowHeight)
                .toInt().coerceIn(0, 1)
            resultDecision.select(resultFocus, true)
        }
    }

    val usesMenuTouch: Boolean get() = phase == Phase.RESULT

    override fun render(p: Painter) = renderGameplay(p, 360f, 360f)

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        // During PLAY the entry with the smallest frame is shown; in other phases no reward text
        // is shown.
        val reward = if (phase == Phase.PLAY) rewardText.minByOrNull { it.frame }?.text else null
        RaidersLayout(width, height, roundPresentation, compactPresentation)
            .render(p, id, score,
            "${(nativeTimer.frames / 60).toString().padStart(2, '0')}.${nativeTimer.frames % 60 / 6}",
            "TIME", nativeTimer.frames, reward,
            showControls = phase == Phase.COUNTDOWN || phase == Phase.PLAY) { field, w, h, hud ->
            HoppingPresentation.renderNativeScene(field, w, h, nativeScene, score, hud)
            // The countdown overlay is drawn inside the field only for ticks below 120.
            if (phase == Phase.COUNTDOWN && phaseTicks < 120) {
                OriginalHoppingFlow.render(field, this, w, h)
            }
        }
        // After time is up, the overlay is drawn over the whole painter instead of the field.
        if (phase == Phase.TIME_UP || phase == Phase.RESULT) {
            OriginalHoppingFlow.render(p, this, width, height)
        }
    }

    companion object {
        /**
         * The scales map a scene span of 640 in x and 480 in y onto 180 view units each.
         */
        private const val STEP = 1.0 / 60.0
        private const val X_SCALE = 180f / 640f
        private const val Y_SCALE = 180f / 480f
        }
}
