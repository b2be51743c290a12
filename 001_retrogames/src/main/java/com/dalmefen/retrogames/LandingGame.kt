/*
 * Runs a ten-stage landing game on a fixed 60 Hz tick. update collects real time and calls tick,
 * which hands off by phase to the countdown, flight, respawn, goal hop, result tally, stage
 * transition, all-clear and final-result handlers. During flight, held input sets the jets, the
 * body is stepped, map parts push it, and the goal pad is checked; a clean landing leads to
 * GOAL_HOP and then RESULT. advance then adds the award and starts either a
 * RecoveredLandingStageFlow to the next stage or, after stage 10, the clear flow. press and tap
 * only set latches (continueRequested, resultFocus, request), which later ticks or the host read
 * through consumeRequest.
 */
package com.dalmefen.retrogames

internal class LandingGame(settings: Settings, seed: Int) :
    BaseGame(GameId.LANDING, settings, seed), RaidersResponsiveGame {

    /**
     * COUNTDOWN is only the starting value. FLIGHT, RESPAWN, GOAL_HOP and RESULT happen within a
     * stage. DEPARTURE, SCROLL, ARRIVAL and STAGE_CARD copy the stage flow's numeric phases.
     * ALL_CLEAR follows stage 10, and both time-up and all-clear end in FINAL_RESULT.
     */
    enum class Phase {
        COUNTDOWN, FLIGHT, RESPAWN, GOAL_HOP, RESULT,
        DEPARTURE, SCROLL, STAGE_CARD, ARRIVAL, ALL_CLEAR, FINAL_RESULT,
    }

    /**
     * slot is the index in nativePickups.panes; only visible panes produce an entry.
     */
    data class PickupText(val slot: Int, val x: Float, val y: Float)

    /**
     * Raised for the host and delivered through consumeRequest.
     */
    enum class Request { RESTART, HOME, SCORES }

    /**
     * Read once at construction, so the result panel compares against the best score from before
     * this run.
     */
    internal var priorBestScore = settings.bestScore(id)
    private var request: Request? = null
    /**
     * Returns the pending request and clears it, so each request is delivered once; a second call
     * with no new input returns null.
     */
    fun consumeRequest(): Request? = request.also { request = null }
    /**
     * Becomes true only after the final result has run 60 ticks; until then press and tap are
     * ignored and update keeps ticking phaseFrames.
     */
    val usesMenuTouch: Boolean
        get() = phase == Phase.FINAL_RESULT && phaseFrames >= 60
    /**
     * Either 0 or 1: a directional press flips it with 1 - focus, and a tap sets it from the row
     * under the pointer.
     */
    var resultFocus = 0
        private set
    internal val resultDecision = RecoveredRaidersResultDecision()
    override var roundPresentation = false
    override var compactPresentation = false
    /**
     * Built from the seed; sequence below keeps the same indices, so stage - 1 indexes both lists.
     */
    internal val sourceSequence = RecoveredLandingMaps.sequence(seed)
    val sequence: List<OriginalLandingMaps.Map> = sourceSequence.map { it.portable }
    private val sounds = OriginalLandingSounds(seed)
    var stage = 1
        private set
    var phase = Phase.COUNTDOWN
        private set
    /**
     * Set to 7 at start and in finishRun, 5 when flight begins, and 6 at clear-flow frame 60.
     */
    internal var musicMode = 7
        private set
    /**
     * Field coordinates run -640..640 in x and -480..480 in y with y pointing up, judging by the
     * off-field bounds in flight; the ship starts above the launch pad at x -560.
     */
    private var body = RecoveredLandingPhysics.Body(-560f, 20f, 0f, 0f, 0f, 0f)
    /**
     * Time left in ticks: 3600 is 60 seconds at STEP. It drops once per flight or respawn tick and
     * goes to the stage flow and back, so it is not reset per stage here.
     */
    private var frames = 3600
    var coinsCollected = 0
        private set
    var landingBonus = 0
        private set
    var lastBreakdown = LandingPresentation.Breakdown(0, 0, 0, 0)
        private set
    private var phaseTime = 0f
    /**
     * Ticks since the current phase began; phaseTime holds the same value in seconds.
     */
    private var phaseFrames = 0
    internal val resultFrame: Int get() = phaseFrames
    /**
     * Jet flags from the last flight tick, kept so the bot can be drawn with its jets firing.
     */
    private var left = false
    private var right = false
    /**
     * Latch set by input and cleared by the next RESULT or stage-flow tick, so a press counts only
     * once.
     */
    private var continueRequested = false
    private var resultFlow = RecoveredLandingResultFlow(0, 1)
    private var goalHop: RecoveredLandingGoalHop? = null
    private var stageFlow: RecoveredLandingStageFlow? = null
    private var clearFlow: RecoveredLandingClearFlow? = null
    /**
     * Cleared 180 ticks into flight or respawn, and set again when a stage transition finishes.
     */
    private var comeOnVisible = true
    /**
     * Pad positions for the current stage; transition replaces them with the flow's old goal x and
     * old launch x.
     */
    private var shipStartX = -560f
    private var goalStartX = 560f
    private var mapX = 0f
    /**
     * Parts of the previous map: exitingParts are drawn during SCROLL at oldMapX, and
     * inactiveParts keep feeding the pickup pool at exitingMapX.
     */
    private var exitingParts: List<RecoveredLandingObject> = emptyList()
    private var inactiveParts: List<RecoveredLandingObject> = emptyList()
    private var exitingMapX = 0f
    /**
     * 0 when not recovering, 1 while the ship waits hidden, 2 while it eases back to the launch
     * pad.
     */
    private var recoveryMode = 0
    private var recoveryTicks = 0
    /**
     * Reads sourceMap, which depends on stage and sourceSequence, so both must stay declared above
     * this line.
     */
    private var parts = sourceMap.parts.map { RecoveredLandingObject(it) }
    internal val nativePickups = RecoveredLandingPickups.Pool()

    /**
     * tick raises phaseFrames before its countdown call, so tick never sends frame 0; it is played
     * here instead.
     */
    init {
        sounds.countdown(0)?.let(::emitSound)
    }

    val map: OriginalLandingMaps.Map get() = sequence[stage - 1]
    internal val sourceMap: RecoveredLandingMaps.Map get() = sourceSequence[stage - 1]
    /**
     * Maps field space to a 320x240 screen with y flipped. For example, the start body (-560, 20)
     * gives x = 20, y = 115.
     */
    val x get() = (body.x + 640f) / 4f
    val y get() = (480f - body.y) / 4f
    /**
     * The 15x scale and the sign flips follow the same y-down screen convention as x and y.
     */
    val velocityX get() = body.vx * 15f
    val velocityY get() = -body.vy * 15f
    val angle get() = -body.angle
    val remaining get() = frames / 60f
    internal val nativeBody get() = body
    internal val nativeObjects: List<RecoveredLandingObject> get() = parts
    internal val fishAnimationPose: Int
        get() = ObservedLandingFish.pose(fishFrame)
    internal val fanAnimationPose: Int
        get() = LandingTracedPresentation.fanPose(presentationFrame)
    /**
     * Held at pose 0 during RESULT, which fits presentationFrame not advancing in that phase.
     */
    internal val goalAnimationPose: Int
        get() = if (phase == Phase.RESULT) 0 else LandingTracedPresentation.goalPose(presentationFrame)

    val rewardText: List<PickupText> get() =
        nativePickups.panes.mapIndexedNotNull { slot, pickup ->
            if (pickup.visible) {
                PickupText(
                    slot,
                    pickup.x,
                    pickup.y,
                )
            } else null
        }

    /**
     * Sends every sound the sounds object returns for a named event; it is used for cues in
     * general, not only pickups.
     */
    private fun collect(event: String) {
        sounds.event(event).forEach(::emitSound)
    }

    /**
     * Jets are read from held input in flight, not here. Outside FINAL_RESULT, RESULT and
     * STAGE_CARD, presses do nothing.
     */
    override fun press(action: Action) {
        // In the final panel, input is dropped until usesMenuTouch is true and while the decision
        // is busy; any direction toggles between the two rows.
        if (phase == Phase.FINAL_RESULT) {
            if (!usesMenuTouch || resultDecision.busy) return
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
            return
        }
        // Directions are not in this list, so only buttons latch a continue.
        if (phase == Phase.RESULT || phase == Phase.STAGE_CARD) {
            if (action in listOf(
                    Action.A,
                    Action.B,
                    Action.X,
                    Action.Y,
                    Action.START,
                    Action.L,
                    Action.R,
                    Action.ZL,
                    Action.ZR,
                )
            ) {
                continueRequested = true
            }
        }
    }

    data class ResultLayout(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val rowHeight: Float,
    )

    /**
     * Copies RecoveredRaidersResult's layout for the given viewport into this class's own type.
     */
    fun resultLayout(width: Float, height: Float): ResultLayout {
        val layout = RecoveredRaidersResult.layout(width, height, roundPresentation, compactPresentation)
        return ResultLayout(
            layout.x,
            layout.y,
            layout.width,
            layout.height,
            layout.rowHeight,
        )
    }

    /**
     * Assumes the 360x360 viewport that render draws into.
     */
    override fun tap(x: Float, y: Float) =
        tapViewport(x, y, 360f, 360f)

    /**
     * Hits only the bottom two rows of the panel. Example: layout y 100, height 200, rowHeight 40
     * gives rows from 220 to 300; a tap at y 250 gives (250-220)/40 = 0.75, so row 0, and a tap at
     * y 270 gives row 1.
     */
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        if (phase == Phase.FINAL_RESULT) {
            if (!usesMenuTouch || !resultDecision.acceptsPointer || width <= 0f || height <= 0f) return
            val layout = resultLayout(width, height)
            if (x !in layout.x..layout.x + layout.width || y < layout.y + layout.height - layout.rowHeight * 2f || y >= layout.y + layout.height) return
            resultFocus = ((y - (layout.y + layout.height - layout.rowHeight * 2f)) / layout.rowHeight).toInt().coerceIn(0, 1)
            resultDecision.select(resultFocus, true)
            return
        }
        if (phase == Phase.RESULT || phase == Phase.STAGE_CARD) continueRequested = true
    }

    /**
     * Clears jets and the continue latch so that no stale input carries over.
     */
    override fun cancelInput() {
        left = false
        right = false
        continueRequested = false
    }

    /**
     * Once the run is over, only FINAL_RESULT keeps updating. A non-finite or non-positive dt is
     * dropped before it can reach the accumulator.
     */
    override fun update(dt: Float, input: Input) {
        if (over && phase != Phase.FINAL_RESULT) return
        if (!dt.isFinite() || dt <= 0f) return
        if (usesMenuTouch) {
            // A RETRY choice becomes RESTART; any other choice becomes HOME.
            resultDecision.update(dt)?.let {
                request = if (it == RecoveredRaidersResultDecision.Choice.RETRY) Request.RESTART else Request.HOME
            }
            return
        }
        // Each call adds at most 0.25 s, so at most 15 ticks run per call. The 1e-7 slack lets
        // sums of 1/60 that land just below STEP still fire; for example, dt 0.05 gives three
        // ticks.
        tickAccumulator += dt.coerceIn(0f, 0.25f)
        while (tickAccumulator + 0.0000001f >= STEP && (!over || phase == Phase.FINAL_RESULT && phaseFrames < 60)) {
            tickAccumulator -= STEP
            tick(input)
        }
        // Drops leftover time once the final panel takes over, so no backlog is left in the
        // accumulator.
        if (phase == Phase.FINAL_RESULT && phaseFrames >= 60) tickAccumulator = 0f
    }

    private var presentationFrame = 0L
    private var fishFrame = 0L
    private var tickAccumulator = 0f

    /**
     * FINAL_RESULT only counts frames. Every other phase first advances sounds and counters, then
     * runs its handler, so handlers see phaseFrames already raised: the first tick of a phase is
     * frame 1.
     */
    private fun tick(input: Input) {
        if (phase == Phase.FINAL_RESULT) {
            phaseFrames++
            return
        }
        sounds.tick().forEach(::emitSound)
        fishFrame += 1
        // Freezing presentationFrame during RESULT also freezes the fan and goal poses.
        if (phase != Phase.RESULT) presentationFrame += 1
        elapsed += STEP
        phaseFrames++
        phaseTime = phaseFrames / 60f
        when (phase) {
            // The body falls with jets off, and pads is called with canClear false, so it can rest
            // on a pad but cannot clear. FLIGHT begins after 121 ticks.
            Phase.COUNTDOWN -> {
                sounds.countdown(phaseFrames)?.let(::emitSound)
                body = RecoveredLandingPhysics.flight(
                    body,
                    false,
                    false,
                )
                pads(canClear = false)
                if (phaseFrames >= COUNTDOWN_TICKS) {
                    phase = Phase.FLIGHT
                    phaseTime = 0f
                    phaseFrames = 0
                    musicMode = 5
                }
                status = "Stage $stage / 10"
            }
            Phase.RESULT -> {
                // The "Nice" cue plays while the result flow is on its frame 0.
                if (resultFlow.phaseFrame == 0) {
                    collect("Nice")
                }
                val result = resultFlow.update(continueRequested)
                continueRequested = false
                if (result) advance()
            }
            // Frame 1 is the first tick after pads reset phaseFrames, so jets and wind are
            // silenced and the goal cue plays once.
            Phase.GOAL_HOP -> {
                if (phaseFrames == 1) {
                    sounds.jets(false, false).forEach(::emitSound)
                    sounds.wind(false).forEach(::emitSound)
                    collect("Goal")
                }
                // goalHop is set in flight before GOAL_HOP is reached; checkNotNull throws if that
                // order is broken.
                val hop = checkNotNull(goalHop)
                if (hop.update()) {
                    phase = Phase.RESULT
                    phaseFrames = 0
                    phaseTime = 0f
                }
            }
            Phase.DEPARTURE, Phase.SCROLL, Phase.STAGE_CARD, Phase.ARRIVAL -> {
                transition()
            }
            Phase.ALL_CLEAR -> {
                val flow = checkNotNull(clearFlow)
                // Music switches once, when the clear flow reaches frame 60.
                if (flow.frame == 60) {
                    musicMode = 6
                }
                if (flow.update()) {
                    finishRun()
                    status = "Ten stages clear · $score points"
                }
            }
            Phase.FLIGHT -> flight(input)
            Phase.RESPAWN -> recover()
            Phase.FINAL_RESULT -> Unit
        }
    }

    /**
     * The order is: step the body, tick pickups, update parts, check pads, apply part contacts,
     * commit, then count down the timer. Because the timer is checked before the cleared branch,
     * time running out on the landing tick ends the run.
     */
    private fun flight(input: Input) {
        if (phaseFrames == 1) collect("ComeOn")
        if (phaseFrames >= 180) comeOnVisible = false
        // Holding A fires both jets; the stick fires one side past a 0.2 dead zone.
        left = Action.L in input.held || Action.ZL in input.held || Action.A in input.held || input.x < -.2f
        right = Action.R in input.held || Action.ZR in input.held || Action.A in input.held || input.x > .2f
        sounds.jets(left, right).forEach(::emitSound)
        body = RecoveredLandingPhysics.flight(body, left, right)
        tickPickups()
        parts.forEach { it.update(body, true) }
        val cleared = pads(canClear = true)
        val contacts = RecoveredLandingPhysics.Contacts(body)
        var inWind = false
        // Every visible part that overlaps acts by its kind: 0 is a wall, 1, 2, 4, 5 and 10 bump,
        // 3 is a crystal, and 6 to 9 push a little each tick while the ship is inside.
        parts.forEach { part ->
            if (part.visible && RecoveredLandingPhysics.overlaps(contacts.body, part.rect)) {
                when (part.part.kind) {
                    0 -> contacts.wall(part.rect)
                    1, 2, 4, 5, 10 -> {
                        val dx = contacts.body.x - part.x
                        val dy = contacts.body.y - part.y
                        val length = kotlin.math.sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
                        // The normal points from the part's position to the body. At or below this
                        // tiny length the inverse is 0, so the normal is zero instead of dividing
                        // by zero.
                        val inverse = if (length <= 9.094947e-14f) 0f else 1f / length
                        val normalX = dx * inverse
                        val normalY = dy * inverse
                        // Kind 10 sends the ship off at speed 2 along the normal and sets a fixed
                        // angle and counter = 150. The other bumpers push at speed 7.
                        contacts.body = if (part.part.kind == 10) {
                            contacts.body.copy(vx = normalX + normalX, vy = normalY + normalY, angle = Float.fromBits(0x3E851EB8), counter = 150)
                        } else {
                            // For example, a unit normal of (0.6, 0.8) gives velocity (4.2, 5.6).
                            contacts.body.copy(vx = normalX * 7f, vy = normalY * 7f)
                        }
                        collect(checkNotNull(OriginalLandingSounds.terrainEvent(part.part.kind)))
                    }

                    3 -> {
                        // Hiding the part stops it from colliding again and removes it from
                        // drawing.
                        part.visible = false
                        nativePickups.collect(part.pickup)
                        coinsCollected++
                        collect(checkNotNull(OriginalLandingSounds.terrainEvent(part.part.kind)))
                    }

                    // These push every tick while the ship overlaps; for example, 60 ticks in kind
                    // 6 add 0.36 to vy.
                    6 -> contacts.body = contacts.body.copy(vx = contacts.body.vx + 0f, vy = contacts.body.vy + 0.006f)
                    7 -> contacts.body = contacts.body.copy(vx = contacts.body.vx - 0.006f)
                    8 -> contacts.body = contacts.body.copy(vy = contacts.body.vy - 0.0018000001f)
                    9 -> contacts.body = contacts.body.copy(vx = contacts.body.vx + 0.006f, vy = contacts.body.vy + 0f)
                }
                // Wind sounds play if any overlapping part counts as wind.
                if (OriginalLandingSounds.inWind(part.part.kind)) inWind = true
            }
        }
        sounds.wind(inWind).forEach(::emitSound)
        body = contacts.finish()
        frames--
        if (frames < 0) {
            timeUp()
            return
        }
        // The breakdown is recomputed after the timer decrement, so it uses this tick's remaining
        // time.
        if (cleared) {
            lastBreakdown = LandingPresentation.breakdown(remaining, coinsCollected, landingBonus)
            resultFlow = RecoveredLandingResultFlow(lastBreakdown.total, stage)
            goalHop = RecoveredLandingGoalHop(goalStartX, 40f, body.x)
            status = "Stage $stage clear · ${lastBreakdown.total} points"
        } else if (body.x + 37.5f <= -640f || body.x - 37.5f >= 640f || body.y + 37.5f <= -480f || body.y - 37.5f >= 480f) beginRecovery()
        // Updated only while still flying, so the messages set by pads and beginRecovery stay in
        // place.
        if (phase == Phase.FLIGHT) status = "Stage $stage / 10 · ${remaining.toInt()} seconds · $coinsCollected crystals"
    }

    /**
     * Speeds are read before the pad contact changes the body, so the landing test uses the
     * approach speed.
     */
    private fun pads(canClear: Boolean): Boolean {
        val goal = GOAL.copy(x = goalStartX)
        val launch = LAUNCH.copy(x = shipStartX)
        val absoluteVx = kotlin.math.abs(body.vx)
        val absoluteVy = kotlin.math.abs(body.vy)
        if (RecoveredLandingPhysics.overlaps(body, goal)) {
            body = RecoveredLandingPhysics.contact(body, goal, true)
            // A clear needs both speed components at 0.03 or less, the body above y 0, and x
            // within 80 of the goal pad's centre.
            if (canClear && absoluteVx <= .03f && absoluteVy <= .03f && body.y > 0f && body.x in goalStartX - 80f..goalStartX + 80f) {
                // Converts radians to degrees, and minOf measures the distance from level in
                // either direction. For example, -0.04 rad gives 2.29°, and 6.25 rad gives about
                // 358.1°, which is 1.9° from level; both earn the 30 bonus.
                val degrees = kotlin.math.abs(body.angle * 57.295776f % 360f)
                landingBonus = if (minOf(degrees, 360f - degrees) <= 3f) 30 else 0
                lastBreakdown = LandingPresentation.breakdown(remaining, coinsCollected, landingBonus)
                phase = Phase.GOAL_HOP
                phaseTime = 0f
                phaseFrames = 0
                left = false
                right = false
                status = "Stage $stage clear · ${lastBreakdown.total} points"
                return true
            }
        }
        // The launch pad only supports the ship and can never clear.
        if (RecoveredLandingPhysics.overlaps(body, launch)) {
            body = RecoveredLandingPhysics.contact(body, launch, false)
        }
        return false
    }

    /**
     * The body is placed at launch x, y 1660, which is above the field's top at 480. phaseFrames
     * is not reset here or when flight resumes, so the frame-1 "ComeOn" cue does not play again.
     */
    private fun beginRecovery() {
        phase = Phase.RESPAWN
        recoveryMode = 1
        recoveryTicks = 0
        left = false
        right = false
        body = RecoveredLandingPhysics.Body(shipStartX, 1660f, 0f, 0f, 0f, 0f)
        collect("Reset")
        status = "Stage $stage / 10 · Returning to start"
    }

    /**
     * The timer keeps running during recovery. Mode 1 switches on the 31st tick; mode 2 then moves
     * 10% of the gap to (shipStartX, 37.5) each tick. From y 1660 the gap of 1622.5 falls within 1
     * after 71 ticks, and then the body snaps into place with zero velocity.
     */
    private fun recover() {
        sounds.jets(false, false).forEach(::emitSound)
        sounds.wind(false).forEach(::emitSound)
        if (phaseFrames >= 180) comeOnVisible = false
        tickPickups()
        parts.forEach { it.update(body, false) }
        frames--
        if (frames < 0) {
            timeUp()
            return
        }
        if (recoveryMode == 1) {
            recoveryTicks++
            if (recoveryTicks > 30) recoveryMode = 2
            return
        }
        body = body.copy(x = body.x + (shipStartX - body.x) * .1f, y = body.y + (37.5f - body.y) * .1f)
        if (kotlin.math.abs(body.y - 37.5f) <= 1f) {
            body = body.copy(x = shipStartX, y = 37.5f, vx = 0f, vy = 0f)
            phase = Phase.FLIGHT
            recoveryMode = 0
        }
    }

    /**
     * The order of the two pools flips with stage parity; both feed the same nativePickups pool.
     */
    private fun tickPickups() {
        if (stage % 2 == 1) {
            tickPickupPool(parts, mapX)
            tickPickupPool(inactiveParts, exitingMapX)
        } else {
            tickPickupPool(inactiveParts, exitingMapX)
            tickPickupPool(parts, mapX)
        }
    }

    /**
     * frames is -1 when this is called, and it is then zeroed for display. stage - 1 is passed as
     * the number of stages completed; checkNotNull throws if the failure award is null.
     */
    private fun timeUp() {
        score += checkNotNull(RecoveredLandingFailure.award(frames.toFloat(), stage - 1, sequence.size, coinsCollected))
        sounds.jets(false, false).forEach(::emitSound)
        sounds.wind(false).forEach(::emitSound)
        frames = 0
        finishRun()
        status = "Time up · Stage $stage / 10"
    }

    /**
     * Shared by time-up and all-clear. It silences the loops, hides all current and exiting parts,
     * and sets over so that update stops stepping the game.
     */
    private fun finishRun() {
        sounds.jets(false, false).forEach(::emitSound)
        sounds.wind(false).forEach(::emitSound)
        phase = Phase.FINAL_RESULT
        phaseFrames = 0
        phaseTime = 0f
        over = true
        musicMode = 7
        left = false
        right = false
        comeOnVisible = false
        continueRequested = false
        parts.forEach { it.visible = false }
        exitingParts.forEach { it.visible = false }
    }

    /**
     * The stage award is added once here. stage itself changes later, in transition, when the flow
     * reports a new one.
     */
    private fun advance() {
        score += checkNotNull(resultFlow.award)
        continueRequested = false
        val hop = checkNotNull(goalHop)
        if (stage == 10) {
            clearFlow = RecoveredLandingClearFlow(hop.x, hop.y, body.x, body.y, 37.5f, resultFlow.skipCounter)
            phase = Phase.ALL_CLEAR
            phaseFrames = 0
            phaseTime = 0f
            status = "Ten stages clear · $score points"
        } else {
            stageFlow = RecoveredLandingStageFlow(
                stage,
                body.x,
                shipStartX,
                goalStartX,
                mapX,
                frames,
                hop.x,
                hop.y,
            )
            phaseTime = 0f
            phaseFrames = 0
            phase = Phase.DEPARTURE
        }
    }

    /**
     * Copies the stage flow's state into the game each tick.
     */
    private fun transition() {
        val flow = checkNotNull(stageFlow)
        // Stage flow phases: 4 departure, 5 scroll, 6 arrival, 7 stage card.
        if (flow.phaseFrame == 0) when (flow.phase) {
            4 -> collect("anim_JumpingIka_play")
            6 -> collect("anim_LandingIka_play")
            else -> Unit
        }
        val shouldAdvance = flow.update(continueRequested)
        continueRequested = false
        // stage must be set before the rebuild, because sourceMap reads it. The old parts are kept
        // for drawing during the scroll and for pickup ticking.
        if (flow.stage != stage) {
            stage = flow.stage
            exitingParts = parts
            inactiveParts = parts
            parts = sourceMap.parts.map(::RecoveredLandingObject)
        }
        exitingMapX = flow.oldMapX
        body = body.copy(x = flow.bodyX)
        frames = flow.remainingFrames
        // Pads and mapX switch only once the old map is out of view.
        if (!flow.oldMapVisible) {
            shipStartX = flow.oldGoalX
            goalStartX = flow.oldLaunchX
            mapX = flow.newMapX
        }
        // Any flow phase outside 4 to 7 resumes FLIGHT.
        phase = when (flow.phase) {
            4 -> Phase.DEPARTURE
            5 -> Phase.SCROLL
            6 -> Phase.ARRIVAL
            7 -> Phase.STAGE_CARD
            else -> Phase.FLIGHT
        }
        phaseFrames = flow.phaseFrame
        phaseTime = phaseFrames / 60f
        status = "Stage $stage / 10"
        // On finishing, per-stage counters reset and the come-on cue shows again.
        if (shouldAdvance) {
            stageFlow = null
            goalHop = null
            exitingParts = emptyList()
            coinsCollected = 0
            landingBonus = 0
            comeOnVisible = true
        }
    }

    /**
     * The 320x240 field at scale 1.125 fills 360x270, and the 45 offset centres it vertically:
     * (360 - 270) / 2.
     */
    override fun render(p: Painter) {
        p.rect(0f, 0f, 360f, 360f, 0xFF000000.toInt())
        p.push(0f, 45f, 1.125f)
        renderField(p)
        p.pop()
        if (phase == Phase.FINAL_RESULT && resultDecision.panelVisible) {
            RecoveredRaidersResult.render(
                p,
                id,
                score,
                resultFocus,
                resultFrame,
                360f,
                360f,
                roundPresentation,
                compactPresentation,
                priorBestScore,
                resultDecision.cursorVisible,
                resultDecision.cursorMask,
            )
        }
    }

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        val layout = RaidersLayout(width, height, roundPresentation, compactPresentation)
        val controlsVisible =
            phase == Phase.COUNTDOWN || phase == Phase.FLIGHT || phase == Phase.RESPAWN
        // The label is chosen from the result flow's state; stage flow phases without controls
        // fall back to "NEXT STAGE".
        val action = when (phase) {
            Phase.RESULT -> when {
                resultFlow.leavingStarted ->
                    if (stage == 10) "FINAL CLEAR" else "NEXT STAGE"
                resultFlow.phaseFrame <= 16 -> "STAGE CLEAR"
                resultFlow.entering.speed != 0f -> "TAP TO REVEAL"
                else -> "TAP TO CONTINUE"
            }
            Phase.GOAL_HOP -> "STAGE CLEAR"
            Phase.STAGE_CARD -> "TAP TO START"
            Phase.ALL_CLEAR -> "TEN STAGES CLEAR"
            Phase.FINAL_RESULT -> null
            else -> if (controlsVisible) null else "NEXT STAGE"
        }
        // When there is no label, "+30 POINTS" shows while any visible pickup text lies inside the
        // field bounds.
        val feedback = action ?: if (controlsVisible && rewardText.any {
                it.x in -640f..640f &&
                    it.y in -480f..480f
            }
        ) "+30 POINTS" else null
        layout.render(
            p,
            id,
            score,
            "${(frames.coerceAtLeast(0) / 60).toString().padStart(2, '0')}.${frames.coerceAtLeast(0) % 60 / 6}",
            "TIME $stage/10",
            frames,
            announcement = feedback,
            showControls = controlsVisible,
        ) { field, w, _, hud ->
            field.push(0f, 0f, w / 320f)
            try {
                renderField(
                    field,
                    drawHud = hud,
                    drawSceneHint = !layout.adaptive,
                )
            } finally {
                field.pop()
            }
        }
        // Adaptive layouts draw the score, stage card and hint as overlays, and renderField skips
        // its own versions of them.
        if (layout.adaptive) {
            if (phase == Phase.RESULT) {
                LandingAdaptivePresentation.score(p, layout, resultFlow, stage, lastBreakdown)
            }
            if (stageFlow?.cardVisible == true) LandingAdaptivePresentation.stage(p, layout, stage)
            if (!controlsVisible && !roundPresentation && !compactPresentation && action != null) {
                LandingAdaptivePresentation.hint(p, layout, action)
            }
        }
        if (phase == Phase.FINAL_RESULT && resultDecision.panelVisible) {
            RecoveredRaidersResult.render(
                p,
                id,
                score,
                resultFocus,
                resultFrame,
                width,
                height,
                roundPresentation,
                compactPresentation,
                priorBestScore,
                resultDecision.cursorVisible,
                resultDecision.cursorMask,
            )
        }
    }

    /**
     * Draws from back to front: background, pads, objects, actors, bot, HUD, pickups, then cues
     * and overlays. The final result keeps only the HUD and pickups.
     */
    private fun renderField(p: Painter, drawHud: Boolean = true, drawSceneHint: Boolean = true) {
        p.rect(0f, 0f, 320f, 240f, 0xFF000000.toInt())
        if (phase == Phase.FINAL_RESULT) {
            if (drawHud) OriginalRaidersHud.landing(p, frames, score, stage)
            nativePickups.render(p)
            return
        }
        val scroll = stageFlow
        // While scrolling, both pads are drawn at the flow's old positions; otherwise the current
        // pads are drawn, with the stage-10 flag passed on.
        if (phase == Phase.SCROLL && scroll != null) {
            RecoveredLandingPresentation.pad(p, scroll.oldLaunchX, scroll.specialPad)
            RecoveredLandingPresentation.pad(p, scroll.oldGoalX, false)
        } else RecoveredLandingPresentation.pads(p, stage == 10, shipStartX, goalStartX)
        if (phase == Phase.SCROLL && scroll != null && exitingParts.isNotEmpty()) {
            drawObjects(p, exitingParts, scroll.oldMapX)
            drawObjects(p, parts, scroll.newMapX)
        } else {
            drawObjects(p, parts, mapX)
        }
        // The hop drives the goal only in GOAL_HOP and RESULT; otherwise the goal stands at
        // goalStartX, y 40, with phaseFrames as its pose.
        val hop = goalHop?.takeIf { phase == Phase.GOAL_HOP || phase == Phase.RESULT }
        when (phase) {
            Phase.DEPARTURE -> {
                scroll?.let { flow ->
                    RaidersActor.bank("Landing_Jump").render(
                        p, 320f, 240f, flow.goalX, flow.goalY,
                        RaidersActor.Clip("JumpingIka", flow.departure.frame),
                    )
                }
            }
            Phase.ARRIVAL -> {
                scroll?.let { flow ->
                    if (flow.arrival.speed != 0f) RaidersActor.bank("Landing_Land").render(
                        p, 320f, 240f, flow.goalX, flow.goalY,
                        RaidersActor.Clip("LandingIka", flow.arrival.frame),
                    )
                }
            }
            Phase.SCROLL, Phase.STAGE_CARD -> Unit
            Phase.ALL_CLEAR -> clearFlow?.let {
                RecoveredLandingPresentation.goal(p, it.poseFrame, it.x, it.y)
            }
            else -> RecoveredLandingPresentation.goal(
                p,
                hop?.poseFrame ?: phaseFrames.toFloat(),
                hop?.x ?: goalStartX,
                hop?.y ?: 40f,
            )
        }
        // Hidden while the ship waits in recovery mode 1.
        if (phase != Phase.RESPAWN || recoveryMode == 2) {
            RecoveredLandingPresentation.bot(p, body, left, right, presentationFrame.toFloat())
        }
        if (drawHud) OriginalRaidersHud.landing(p, frames, score, stage)
        nativePickups.render(p)
        if (comeOnVisible && (phase == Phase.COUNTDOWN || phase == Phase.FLIGHT || phase == Phase.RESPAWN || phase == Phase.GOAL_HOP)) {
            RecoveredLandingResultPresentation.comeOn(p, hop?.x ?: goalStartX, hop?.y ?: 40f)
        }
        if (phase == Phase.ALL_CLEAR) clearFlow?.takeIf { it.congratulationsVisible }?.let {
            RecoveredLandingResultPresentation.congratulations(p)
        }
        // The 1e-4 keeps a product like 2.9999998 from truncating to the digit below. Digits stop
        // at tick 120, one tick before flight.
        if (phase == Phase.COUNTDOWN && phaseFrames < READY_ANIMATION_TICKS) {
            OriginalRaidersCountdown.render(
                p,
                320f,
                240f,
                OriginalRaidersCountdown.digit((phaseTime * 60 + 1e-4f).toInt()),
            )
        }
        if (drawSceneHint && scroll?.cardVisible == true) {
            RecoveredLandingResultPresentation.stage(p, stage)
        }
        if (phase == Phase.RESULT) {
            if (resultFlow.phaseFrame > 0) {
                RecoveredLandingResultPresentation.nice(p, hop?.x ?: 560f, hop?.y ?: 40f)
            }
            if (drawSceneHint) RecoveredLandingResultPresentation.score(p, resultFlow, stage, lastBreakdown)
        }
    }

    /**
     * Only crystal parts (kind 3) feed the pickup pool, shifted by the map offset.
     */
    private fun tickPickupPool(items: List<RecoveredLandingObject>, map: Float) =
        items.forEach {
            if (it.part.kind == 3) nativePickups.tick(it.pickup, it.x + map, it.y)
        }

    /**
     * Draws visible parts shifted by the map offset, animated by fishFrame.
     */
    private fun drawObjects(
        painter: Painter,
        items: List<RecoveredLandingObject>,
        map: Float,
    ) = items.forEach {
        if (it.visible) RecoveredLandingPresentation.draw(
            painter,
            it.part,
            it.x + map,
            it.y,
            fishFrame.toFloat(),
            it.flipped,
        )
    }

    companion object {
        internal const val READY_ANIMATION_TICKS = 120
        internal const val COUNTDOWN_TICKS = 121

        private const val STEP = 1f / 60f
        /**
         * Both pads share the same shape; pads replaces only x with the current stage's positions.
         */
        private val LAUNCH = RecoveredLandingPhysics.Rect(-560f, -20f, 160f, 40f)
        private val GOAL = RecoveredLandingPhysics.Rect(560f, -20f, 160f, 40f)
    }
}
