/*
 * Runs a timed mining run on a fixed 60-steps-per-second loop, moving through countdown, play,
 * time-up and result phases. update splits real elapsed time into steps. During play, each step
 * feeds held input to the actor, scrolls the field and object pool, resolves wall and object
 * contacts, then advances the timer, score and status text. The native objects live in a world
 * space whose x is offset by 640 and whose y is flipped about 480, at four units per display unit;
 * objects, playerX, playerY, depth and tunnelAt convert that space into display units.
 * Result-phase input from press or taps becomes a Request that the host collects with
 * consumeRequest.
 */
package com.dalmefen.retrogames

class MiningGame(
    settings: Settings,
    seed: Int,
    internal val nativeSoundRandom: RecoveredRaidersSoundRandom,
    gameRandom: RecoveredMiningSpawn.RandomState,
) : BaseGame(GameId.MINING, settings, seed), RaidersResponsiveGame {
/**
 * One 60 Hz tick; update only ever runs whole ticks, so game speed does not depend on the frame
 * rate.
 */
companion object { private const val STEP = 1.0 / 60.0 }

    enum class Phase { COUNTDOWN, PLAY, TIME_UP, RESULT }

    /**
     * Captured at construction so the result panel compares the new score against the best from
     * before this run.
     */
    internal var priorBestScore = settings.bestScore(id)
    override var roundPresentation = false
    override var compactPresentation = false
    internal val nativeObjects = RecoveredMiningObjects(gameRandom)
    private var nativeChunk = 1
    /**
     * Live view over the active slots of the native pool, in pool order; size and indexing
     * re-filter the pool on every call, so indices shift as slots are activated or deactivated.
     * add only appends (index must equal size) and writes into the first inactive slot, failing
     * when none is free; removeAt and clear deactivate slots rather than remove them; set swaps
     * the new obstacle into the replaced one's slot.
     */
    val objects: MutableList<Rock> = object : AbstractMutableList<Rock>() {
        override val size get() = nativeObjects.pool.count { it.active }
        private fun at(index: Int) = nativeObjects.pool.filter { it.active }[index]
        override fun get(index: Int) = Rock(at(index))
        override fun add(index: Int, element: Rock) {
            require(index == size) { "The native pool appends into its first free slot" }
            val slot = nativeObjects.pool.indexOfFirst { !it.active }
            check(slot >= 0) { "Mining pool is full" }
            nativeObjects.pool[slot] = element.source
            element.source.active = true
        }
        override fun removeAt(index: Int) = Rock(at(index)).also { nativeObjects.deactivate(it.source) }
        override fun set(index: Int, element: Rock): Rock {
            val previous = at(index)
            val slot = nativeObjects.pool.indexOf(previous)
            // Setting an element to the obstacle already in place does nothing, so it is not
            // deactivated and reactivated.
            if (previous !== element.source) {
                nativeObjects.deactivate(previous)
                nativeObjects.pool[slot] = element.source
                element.source.active = true
            }
            return Rock(previous)
        }
        override fun clear() { nativeObjects.pool.forEach(nativeObjects::deactivate) }
    }

    /**
     * Display-unit wrapper around a pool obstacle; wrappers are equal only when they share the
     * same obstacle instance, so separate wrappers returned by get still compare equal.
     */
    class Rock {
        internal val source: RecoveredMiningObjects.Obstacle

        constructor(source: RecoveredMiningObjects.Obstacle) {
            this.source = source
        }

        /**
         * Builds a detached obstacle in world space: display (0, 0) maps to world (-640, 480) and
         * display (160, 120) to world (0, 0). A gem is stored as kind 1, and gem reads back true
         * for any nonzero kind.
         */
        constructor(x: Float, y: Float, gem: Boolean) : this(RecoveredMiningObjects.Obstacle().apply {
            this.x = x * 4f - 640f
            this.y = 480f - y * 4f
            kind = if (gem) 1 else 0
            rockKind = if (gem) -1 else 0
            active = true
        })

        var x: Float
            get() = (source.x + 640f) / 4f
            set(value) { source.x = value * 4f - 640f }
        var y: Float
            get() = (480f - source.y) / 4f
            set(value) { source.y = 480f - value * 4f }
        val gem: Boolean get() = source.kind != 0

        override fun equals(other: Any?) = other is Rock && source === other.source
        override fun hashCode() = source.hashCode()
    }
    var phase = Phase.COUNTDOWN
        private set
    internal var musicStarted = false
        private set

    var playerX = 160f
        private set
    var depth = 0f
        private set
    var speed = 0f
        private set
    var resultFocus = 0
        private set
    internal val resultDecision = RecoveredRaidersResultDecision()
    val modeKey = "mining-native-scene-v6-d${settings.difficulty}"
    internal val nativeTimer = RecoveredMiningTimer()
    internal val nativeActor = RecoveredMiningActor()
    internal val nativeHitStop = RecoveredMiningHitStop()
    internal val nativeCamera = RecoveredMiningCamera()
    private var nativeMotion = RecoveredMiningMotion.State()
    internal val nativeState: RecoveredMiningMotion.State get() = nativeMotion
    internal val nativeField = RecoveredMiningField()
    internal val nativeTrail = RecoveredMiningTrail()
    /**
     * World depth starts at 180, which depth reports as 0; nativeMaxDepth keeps the deepest value
     * reached, so the score never drops when the actor rises.
     */
    private var nativeDepth = 180f
    private var nativeMaxDepth = 0f
    internal val nativeFloatText = RecoveredMiningFloatText()
    val playerY: Float get() = (480f - nativeActor.motion.y) / 4f
    /**
     * The timer counts frames, so 2400 frames reads as 40 seconds.
     */
    val remaining: Float get() = nativeTimer.frames / 60f

    val usesMenuTouch: Boolean get() = phase == Phase.RESULT
    enum class Request { RESTART, HOME, SCORES }
    private var request: Request? = null
    /**
     * Returns the pending request and clears it, so each request is handed out once.
     */
    fun consumeRequest(): Request? = request.also { request = null }
    private val originalSounds =
        OriginalMiningSounds(nativeSoundRandom)
    private var accumulator = 0.0
    private var phaseTicks = 0
    /**
     * Reports 60 for the whole result phase, because phaseTicks is reset to 0 on entering it.
     */
    internal val resultFrame: Int get() = if (phase == Phase.RESULT) 60 else phaseTicks
    val countdownDigit: Int get() = OriginalMiningRules.countdownDigit(phaseTicks)
    data class RewardText(val text: String, val x: Float, val y: Float, val frame: Float)
    /**
     * Only float texts in mode 2 with bit 0 of paneFlags set are reported; renderGameplay shows
     * the one with the smallest frame.
     */
    val rewardText: List<RewardText>
        get() = nativeFloatText.pool
            .filter { it.mode == 2 && it.paneFlags and 1 != 0 }
            .map { RewardText(it.text, it.paneX, it.paneY, it.clocks[2].frame) }

    /**
     * Chunks -1 and 0 are generated up front, 960 world units apart, so nativeChunk starts at 1 as
     * the next chunk. The tick-0 countdown sound is emitted here because update starts from tick
     * 1; checkNotNull makes construction fail if there is none.
     */
    init {
        nativeObjects.generate(-1, 0f)
        nativeObjects.generate(0, -960f)
        status = "Ready"
        emitSound(checkNotNull(originalSounds.countdown(0)))
    }

    /**
     * Both the sound random and the spawn random come from the same seed, so one seed fixes the
     * whole run.
     */
    constructor(settings: Settings, seed: Int) : this(
        settings,
        seed,
        RecoveredRaidersSoundRandom(seed),
        RecoveredMiningSpawn.RandomState.fromSeed(seed),
    )

    /**
     * One play tick. While hit stop is running only the clocks advance, so positions, timer and
     * score hold still for that tick.
     */
    private fun advance(input: Input) {
        musicStarted = true
        if (nativeHitStop.advance()) {
            nativeActor.tickClocks()
            nativeObjects.tickClocks()
            nativeFloatText.tickClocks()
            return
        }
        // A or R sets bit 0, and each held direction ORs in its own flag bit, so combinations
        // reach the actor together.
        var heldMask = if (Action.A in input.held || Action.R in input.held) 1 else 0
        if (Action.LEFT in input.held) heldMask = heldMask or 0x00040000
        if (Action.RIGHT in input.held) heldMask = heldMask or 0x00080000
        if (Action.DOWN in input.held) heldMask = heldMask or 0x00004000
        nativeActor.advance(input.x, heldMask)
        nativeMotion = nativeActor.motion
        nativeObjects.updateActors()
        nativeFloatText.tickActors()
        if (nativeActor.goldEnded) nativeObjects.lastSpawnChunks[2] = nativeChunk
        speed = nativeMotion.vy * 15f
        nativeTrail.advance(nativeMotion.x, nativeMotion.y, nativeMotion.vy)
        // Each time the field reports a new chunk, nativeChunk is bumped and the previous value is
        // generated at the reported offset, passing the actor's gold state.
        nativeField.advance(nativeMotion.vy) { e ->
            nativeChunk += 1
            nativeObjects.generate(nativeChunk - 1, e, nativeActor.gold)
        }
        nativeDepth = nativeField.depth
        if (nativeMaxDepth < nativeDepth) nativeMaxDepth = nativeDepth
        nativeObjects.scrollAndCull(nativeMotion.vy, nativeChunk)
        // Example: world depth 580 gives depth (580 - 180) / 4 = 100, and world x 0 gives playerX
        // 160.
        depth = (nativeDepth - 180f) / 4f
        playerX = (nativeMotion.x + 640f) / 4f
        // Each wall edge is tested in turn, and gold state skips wall damage entirely.
        for (wall in nativeField.edges) {
            if (!nativeActor.gold && nativeActor.canTakeDamage && RecoveredMiningContacts.overlapsWall(nativeActor, wall)) {
                nativeCamera.start(nativeActor.motion.vx, nativeActor.motion.vy, 13.5f)
                nativeHitStop.start(4)
                nativeActor.wallContact(wall.x)
                emitSound(originalSounds.event("Damage"))
            }
        }
        // Contacts are checked in pool order, and the first matching case wins: pickups (nonzero
        // kind) always apply, rocks break under gold, and otherwise a rock only does damage when
        // the actor can take it.
        for (rock in nativeObjects.pool) if (RecoveredMiningContacts.overlaps(nativeActor, rock)) when {
            // Kind 2 adds 120 frames (2 seconds) and other pickups add 60; the same frame count
            // spawns as floating text. The obstacle is deactivated so it is collected only once.
            rock.kind != 0 -> {
                val frames = if (rock.kind == 2) 120 else 60
                nativeFloatText.spawn(frames, nativeActor.motion.x, nativeActor.motion.y)
                nativeTimer.add(frames)
                emitSound(originalSounds.event(if (rock.kind == 2) "GetIkura" else "GetCoin"))
                nativeActor.contact(rock.kind, rock.x, true)
                nativeObjects.deactivate(rock)
            }
            // In gold state, breaking a rock also adds 60 frames and starts a 4-tick hit stop.
            nativeActor.gold -> {
                nativeObjects.breakRock(rock)
                nativeHitStop.start(4)
                nativeFloatText.spawn(60, nativeActor.motion.x, nativeActor.motion.y)
                nativeTimer.add(60)
                emitSound(originalSounds.event("MutekiBreak"))
            }
            nativeActor.canTakeDamage -> {
                nativeCamera.start(nativeActor.motion.vx, nativeActor.motion.vy, if (nativeActor.gold) 16f else 13.5f)
                nativeObjects.breakRock(rock)
                nativeHitStop.start(4)
                nativeActor.contact(0, rock.x, false)
                emitSound(originalSounds.event("Damage"))
            }
        }
        nativeActor.constrain(nativeDepth)
        nativeActor.positionVertically()
        if (nativeActor.motion.braking && nativeActor.clocks[0].speed == 0f) {
            nativeObjects.translate(0f, 0f)
            nativeField.translate(0f, 0f)
            nativeTrail.translate(0f, 0f)
        }
        // Camera offsets move the actor, objects, field and trail together, so their relative
        // positions stay the same.
        nativeCamera.advance { dx, dy ->
            nativeActor.translate(dx, dy); nativeObjects.translate(dx, dy)
            nativeField.translate(dx, dy); nativeTrail.translate(dx, dy)
        }
        // Re-read after the camera move so playerX and speed match the drawn position.
        nativeMotion = nativeActor.motion
        playerX = (nativeMotion.x + 640f) / 4f
        speed = nativeMotion.vy * 15f
        nativeActor.tickClocks()
        nativeObjects.tickClocks()
        nativeFloatText.tickClocks()
        // Score is only refreshed on ticks that don't end the timer. On the ending tick, frames
        // are forced to 0 and time-up starts its own tick count.
        val ended = nativeTimer.finishFrame()
        elapsed = nativeTimer.elapsedFrames / 60f
        if (!ended) score = OriginalMiningRules.scoreForNativeDistance(nativeMaxDepth, 180f)
        status = OriginalMiningRules.timerText(remaining)
        if (ended) {
            nativeTimer.frames = 0
            over = true; phase = Phase.TIME_UP; phaseTicks = 0; status = "Time up"
        }
    }

    /**
     * Maps a display depth to world depth (180 + 4·d), samples the route there and returns its
     * left and right edges in display x. Example: center 0 and width 320 give (-160 + 640) / 4 =
     * 120 and (160 + 640) / 4 = 200.
     */
    fun tunnelAt(worldDepth: Float): Pair<Float, Float> {
        val route = RecoveredMiningRoute.sample(180f + worldDepth * 4f); val half = route.width * .5f
        return (route.center - half + 640f) / 4f to (route.center + half + 640f) / 4f
    }

    override fun update(dt: Float, input: Input) {
        // Non-finite or non-positive dt is dropped, so the accumulator can neither become NaN nor
        // run backwards.
        if (!dt.isFinite() || dt <= 0f) return
        // In the result phase, time only drives the decision animation; its choice becomes RESTART
        // for retry and HOME otherwise.
        if (phase == Phase.RESULT) { resultDecision.update(dt)?.let { request = if (it == RecoveredRaidersResultDecision.Choice.RETRY) Request.RESTART else Request.HOME }; return }
        accumulator += dt.toDouble()
        // The small epsilon keeps float drift from losing a tick, so a dt of 1/30 runs exactly two
        // steps. The loop stops once the result phase is reached, so no ticks run after it.
        while (accumulator + 1e-7 >= STEP && phase != Phase.RESULT) {
            accumulator -= STEP
            when (phase) {
                Phase.COUNTDOWN -> {
                    nativeObjects.tickClocks(); phaseTicks += 1
                    originalSounds.countdown(phaseTicks)?.let { emitSound(it) }
                    // The countdown lasts 121 ticks; its overlay is drawn only for the first 120.
                    if (phaseTicks >= 121) { phase = Phase.PLAY; phaseTicks = 0; status = "40.0" }
                }
                Phase.PLAY -> advance(input)
                // Time-up is held for 60 ticks (one second) before the result panel takes over.
                Phase.TIME_UP -> { phaseTicks += 1; if (phaseTicks >= 60) { phase = Phase.RESULT; phaseTicks = 0 } }
                Phase.RESULT -> Unit
            }
            // Outside the countdown, every tick feeds movement sounds; the last argument is true
            // once play has stopped.
            if (phase != Phase.COUNTDOWN) originalSounds.movement(
                    nativeActor.motion.vy,
                    nativeActor.gold,
                    nativeActor.motion.boosting,
                    phase != Phase.PLAY,
                ).forEach(::emitSound)
        }
        // Leftover time is discarded on entering the result phase.
        if (phase == Phase.RESULT) accumulator = 0.0
    }

    override fun press(action: Action) {
        // Input is ignored outside the result phase or while the decision is busy; any direction
        // toggles focus between rows 0 and 1.
        if (phase != Phase.RESULT || resultDecision.busy) return
        when (action) {
            Action.UP, Action.DOWN, Action.LEFT, Action.RIGHT -> {
                resultFocus = 1 - resultFocus; resultDecision.focus(resultFocus)
            }
            Action.A -> resultDecision.select(resultFocus)
            // B and X bypass the decision and set a request directly.
            Action.B -> request = Request.HOME
            Action.X -> request = Request.SCORES
            else -> Unit
        }
    }
    data class ResultLayout(val x: Float, val y: Float, val width: Float, val height: Float, val rowHeight: Float)

    fun resultLayout(width: Float, height: Float): ResultLayout {
        val layout = RecoveredRaidersResult.layout(width, height, roundPresentation, compactPresentation)
        return ResultLayout(layout.x, layout.y, layout.width, layout.height, layout.rowHeight)
    }

    /**
     * A tap assumes the same 360 by 360 viewport that render uses.
     */
    override fun tap(x: Float, y: Float) = tapViewport(x, y, 360f, 360f)

    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        if (!usesMenuTouch || !resultDecision.acceptsPointer || width <= 0f || height <= 0f) return
        val layout = resultLayout(width, height)
        // Only taps within the layout's width and inside its bottom two rows count.
        if (!(layout.x <= x && x <= layout.x + layout.width) || y < layout.y + layout.height - layout.rowHeight * 2 || y >= layout.y + layout.height) return
        // The row comes from the offset into those rows: with y 0, height 200 and rowHeight 40,
        // the rows start at 120, so a tap at y 170 gives (170 - 120) / 40 = 1.
        resultFocus = ((y - (layout.y + layout.height - layout.rowHeight * 2)) / layout.rowHeight).toInt().coerceIn(0, 1)
        resultDecision.select(resultFocus, true)
    }

    override fun render(p: Painter) = renderGameplay(p, 360f, 360f)

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        if (width <= 0f || height <= 0f) return
        val reward = if (phase == Phase.PLAY) rewardText.minByOrNull { it.frame }?.text else null
        // The timer text shows whole seconds padded to two digits, then tenths as (frames % 60) /
        // 6, so 95 frames gives "01.5". Controls show only during countdown and play.
        RaidersLayout(width, height, roundPresentation, compactPresentation).render(p, id, score, "${(nativeTimer.frames / 60).toString().padStart(2, '0')}.${(nativeTimer.frames % 60) / 6}", "TIME", nativeTimer.frames, reward, showControls = phase == Phase.COUNTDOWN || phase == Phase.PLAY) { field, w, h, hud ->
            MiningFieldPresentation.render(field, w, h, nativeField) { MiningTrailPresentation.render(it, w, h, nativeTrail); nativeObjects.pool.forEach { obj -> if (obj.active) MiningBotPresentation.renderObject(it, w, h, obj) } }
            MiningBotPresentation.render(field, w, h, nativeActor)
            nativeFloatText.render(field, w, h)
            if (hud) OriginalRaidersHud.timeAndScore(field, w, h, remaining, score, frames = nativeTimer.frames)
            if (phase == Phase.COUNTDOWN && phaseTicks < 120) OriginalRaidersCountdown.render(field, w, h, countdownDigit)
        }
        // The result panel appears from time-up onward, once the decision reports it visible.
        if ((phase == Phase.TIME_UP || phase == Phase.RESULT) && resultDecision.panelVisible) RecoveredRaidersResult.render(p, id, score, resultFocus, resultFrame, width, height, roundPresentation, compactPresentation, priorBestScore, resultDecision.cursorVisible, resultDecision.cursorMask)
    }
}
