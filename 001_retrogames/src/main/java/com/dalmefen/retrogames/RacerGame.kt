/*
 * Runs a 25-stage timed racing campaign on a fixed 60 Hz step. update banks frame time and calls
 * tick once per 1/60 s. tick collects new presses, then either advances the live race or hands the
 * non-racing phases to OriginalRacerScene.step, and finally moves the player body through
 * updateRace (contacts, motion, pickups, wall correction). Positions live in native units in
 * nativePosition; the public x and y are a tenth of those with y negated, and the route, pickups,
 * walls and finish checks all use that scaled space. reset rebuilds the course, timer and rivals
 * for the current stage and runs whenever the stage changes.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.min

/** A native-coordinate simulation of a consecutive 25-stage race. */
class RacerGame(
    settings: Settings,
    seed: Int,
    initialStage: Int = 1,
) : BaseGame(GameId.RACER, settings, seed), CampaignGame {
    /**
     * tick sends phase.ordinal to OriginalRacerScene.step and maps the returned number back
     * through Phase.entries, so reordering these entries changes which phase a result selects.
     */
    enum class Phase { COUNTDOWN, RACING, MISS, CLEAR, GAMEOVER, ALLCLEAR }
    /**
     * Route points hold cumulative scaled positions; pickups reuse this type with width 0 and
     * their item id.
     */
    data class Point(val x: Float, val y: Float, val width: Float, val item: Int) // item: -1 for none, otherwise a power-up

    /**
     * Clamped to 1..25 so source() can index OriginalStages.races with stage - 1.
     */
    override var stage = initialStage.coerceIn(1, 25); private set
    var lives = 3; private set
    /**
     * Start position in native units; it maps to scaled x = 0, y = 3.2.
     */
    private var nativePosition = RacerVector(0f, -32f)
    // Native coordinates are scaled down by ten; y is flipped.
    val x: Float get() = nativePosition.x * 0.1f
    val y: Float get() = -nativePosition.y * 0.1f
    /**
     * Placeholder until init's reset copies motion.heading.
     */
    var heading = -PI.toFloat() / 2f; private set
    /**
     * Seconds left, derived each racing tick from clock, which counts milliseconds.
     */
    var remaining = 0f; private set
    val route = mutableListOf<Point>()
    val pickups = mutableMapOf<Int, Point>()
    /**
     * One generator shared by pickup placement and every rival tick, so the order of draws affects
     * both.
     */
    private val pickupRandom = JumpRandom(seed)
    /**
     * Index of the wall strip last reported by guidance; it chooses the wall the camera follows.
     */
    private var segment = 0
    val motion = OriginalRacerMotion()
    var phase = Phase.COUNTDOWN; private set
    var phaseTicks = 0; private set
    var bodyTicks = 0; private set
    private var raceState = RacerBodyState.WAIT
    private val pressed = mutableSetOf<Action>()
    /**
     * Actions held on the previous tick, used to detect fresh presses.
     */
    private var heldLastTick = emptySet<Action>()
    private var retryStage = 1
    private var clock = 0f
    private var accumulator = 0.0
    /**
     * Jet-start flags: armed by a fresh accelerate press in the countdown window, and disarmed by
     * releasing accelerate during the countdown.
     */
    private var initialAccelPressed = false
    private var initialAccelHeld = false
    private var finishRank = 1
    /**
     * -1 means no power; otherwise the item id of the last pickup, kept for powerTicks ticks.
     */
    private var power = -1
    private var powerTicks = 0
    /**
     * Eat count from contact resolution; it sets the player diameter through
     * OriginalRacerRules.diameter.
     */
    private var bigEat = 0
    private var eatEffectTicks = 0
    /**
     * Route indexes of pickups already taken this attempt.
     */
    private val collected = mutableSetOf<Int>()
    val rivals = mutableListOf<OriginalRacerRival>()
    val camera = OriginalRacerCamera()

    /**
     * True only while the continue menu is shown and the game has not ended, which is when tap
     * turns touches into choices.
     */
    val usesMenuTouch: Boolean
        get() = phase == Phase.GAMEOVER && stage >= 6 && !over

    init { reset() }

    /**
     * While playing, this is the first stage of the current block of five: stage 7 gives (6 / 5) *
     * 5 + 1 = 6, and stage 5 gives 1. Once the game is over, it is the stage chosen by the scene.
     */
    override val checkpoint: Int
        get() = if (over) retryStage else ((stage - 1) / 5 * 5) + 1

    private fun play(sound: Int) { feedback = sound }

    private fun source(): RaceStageData = OriginalStages.races[stage - 1]

    /**
     * freshCourse = false keeps the existing pickup positions, yet collected is still cleared, so
     * every pickup reappears for the retry.
     */
    private fun reset(freshCourse: Boolean = true) {
        route.clear()
        // Each row adds row[1] to x, subtracts row[2] from y, and stores row[3] as the width and
        // row[4] as the item; the start point copies the first row's width.
        route += Point(0f, 0f, source().rows.first()[3], -1)
        source().rows.forEach { row ->
            val p = route.last()
            route += Point(
                p.x + row[1],
                p.y - row[2],
                row[3],
                row[4].toInt(),
            )
        }
        if (freshCourse) {
            pickups.clear()
            // A pickup goes on segment i when its end point carries an item. It sits at a random
            // fraction across that row between the left and right walls, keyed by i.
            for (i in 0 until route.lastIndex) {
                if (route[i + 1].item >= 0) {
                    val row = OriginalRacerGeometry.row(stage, i)
                    val delta = row.rightStart - row.leftStart
                    // Row length is scaled by ten into native units before pickupFraction sees it.
                    val offset = OriginalRacerRules.pickupFraction(delta.length * 10f, pickupRandom.next())
                    val center = row.leftStart + delta * offset
                    // y is negated to match the flipped public y used for x, y and the pickup
                    // distance test.
                    pickups[i] = Point(center.x, -center.y, 0f, route[i + 1].item)
                }
            }
        }
        nativePosition = RacerVector(0f, -32f)
        motion.resetSourceGrid()
        heading = motion.heading
        camera.reset(nativePosition)
        // The clock is in milliseconds, so a 60-second stage starts at 60000.
        clock = source().seconds * 1000f
        remaining = source().seconds.toFloat()
        segment = 0
        phase = Phase.COUNTDOWN
        phaseTicks = 0
        raceState = RacerBodyState.WAIT
        bodyTicks = 0
        initialAccelPressed = false
        initialAccelHeld = false
        power = -1
        powerTicks = 0
        bigEat = 0
        eatEffectTicks = 0
        collected.clear()
        rivals.clear()
        // Six rivals are rebuilt on every reset, numbered 0 to 5.
        repeat(6) { rivals += OriginalRacerRival(it) }
    }

    override fun continueFromCheckpoint() {
        // This reads checkpoint while over is still true, so it takes retryStage; clearing over
        // first would give the current block's start instead.
        stage = checkpoint
        lives = 3
        score = 0
        over = false
        accumulator = 0.0
        pressed.clear()
        heldLastTick = emptySet()
        reset()
    }

    override fun press(action: Action) { pressed += action }

    override fun cancelInput() {
        pressed.clear()
        heldLastTick = emptySet()
        initialAccelHeld = false
    }

    override fun tap(x: Float, y: Float) {
        // The 232 split lies between the YES box (188–228) and the NO box (234–274) that render
        // draws; the top maps to A and the rest to B.
        if (phase == Phase.GAMEOVER && stage >= 6) {
            pressed += if (y < 232f) Action.A else Action.B
        }
    }

    /**
     * Leftover time stays in accumulator for the next frame. For example, dt = 0.04 runs two ticks
     * and carries about 0.0067 s. The loop stops early once a tick ends the game.
     */
    override fun update(dt: Float, input: Input) {
        if (over) return
        elapsed += dt
        accumulator += dt
        while (accumulator >= DT && !over) {
            accumulator -= DT
            tick(input)
        }
    }

    private fun tick(input: Input) {
        // Fresh inputs are the queued presses and taps plus actions held now but not on the
        // previous tick.
        val justPressed = pressed.toSet() + (input.held - heldLastTick)
        pressed.clear()
        heldLastTick = input.held.toSet()
        val accelerating = Action.A in input.held || Action.R in input.held
        val oldPhase = phase
        // countdownTick 50..59 corresponds to phaseTicks 61..70. A press held from before the
        // window does not arm the jet start.
        if (phase == Phase.COUNTDOWN && phaseTicks <= 120) {
            if (!accelerating) initialAccelPressed = false
            val countdownTick = 120 - phaseTicks
            // A fresh press inside this countdown window arms the jet start.
            if (accelerating && !initialAccelHeld && countdownTick in 50 until 60) initialAccelPressed = true
            initialAccelHeld = accelerating
        }

        if (phase == Phase.RACING) {
            clock = OriginalRacerRules.decrementClock(clock)
            remaining = clock / 1000f
            // An out-of-range segment falls back to the stage's first wall.
            val wall = OriginalRacerGeometry.walls(stage).getOrElse(segment) { OriginalRacerGeometry.walls(stage).first() }
            camera.tick(nativePosition, wall)
            // updateRace sets these body states on an earlier tick, and this block turns them into
            // a phase change. finishRank counts rivals already done, so two finished rivals means
            // third place.
            when (raceState) {
                RacerBodyState.FINISHED -> {
                    finishRank = 1 + rivals.count { it.finished }
                    phase = Phase.CLEAR
                    phaseTicks = 0
                    play(OriginalRacerRules.SOUND_CLEAR)
                }
                RacerBodyState.MISSED -> {
                    phase = Phase.MISS
                    phaseTicks = 0
                    play(OriginalRacerRules.SOUND_MISS)
                }
                else -> phaseTicks += 1
            }
        } else {
            // Every other phase is delegated: the scene returns the new phase, ticks, lives,
            // score, sounds and any stage reload.
            val result = OriginalRacerScene.step(
                phase.ordinal, phaseTicks, bodyTicks, stage, lives, score, clock, finishRank,
                Action.A in justPressed || Action.R in justPressed,
                Action.B in justPressed || Action.L in justPressed,
            )
            lives = result.lives
            score = result.score
            phase = Phase.entries[result.phase]
            phaseTicks = result.ticks
            result.sounds.forEach { play(it) }
            if (result.resetRequested) {
                // A non-positive reload stage makes the retry start at stage 1.
                retryStage = result.reloadStage.takeIf { it > 0 } ?: 1
                over = true
                status = when {
                    oldPhase == Phase.ALLCLEAR -> "25 courses cleared"
                    retryStage > 1 -> "Continue from stage $retryStage"
                    else -> "Game over · stage $stage"
                }
                return
            }
            // A positive reloadStage loads that stage; freshCourse decides whether pickups are
            // re-rolled.
            if (result.reloadStage > 0) {
                stage = result.reloadStage
                reset(result.freshCourse)
            }
            // Leaving the countdown releases the body and fires the jet start if it stayed armed.
            if (oldPhase == Phase.COUNTDOWN && phase == Phase.RACING) {
                raceState = RacerBodyState.RACING
                bodyTicks = 0
                if (initialAccelPressed) {
                    motion.jetStart()
                    play(OriginalRacerRules.SOUND_JET)
                }
            }
        }
        // The body moves in every phase after the countdown, including CLEAR and MISS, but
        // steering only applies while racing with time left.
        if (phase != Phase.COUNTDOWN) {
            val oldRaceState = raceState
            updateRace(input, raceState == RacerBodyState.RACING && remaining > 0f)
            // The finish test un-negates y because the geometry uses native orientation at scaled
            // size.
            if (raceState == RacerBodyState.RACING && OriginalRacerGeometry.finish(stage).contains(
                    RacerVector(x, -y),
                ) ) {
                raceState = RacerBodyState.FINISHED
            }
            // bodyTicks counts ticks spent in the current body state and restarts at 0 on a
            // change.
            if (raceState == oldRaceState) bodyTicks++ else bodyTicks = 0
        }
        status = when (phase) {
            Phase.COUNTDOWN -> "Stage $stage / 25"
            // 2.3 s shows as 3s; the clamp keeps the display from going negative after time runs
            // out.
            Phase.RACING -> "Stage $stage / 25 · ${ceil(remaining.toDouble()).toInt().coerceAtLeast(0)}s · $lives lives"
            Phase.CLEAR -> "Stage $stage clear · ${finishRank} place"
            Phase.MISS -> "Time up"
            Phase.GAMEOVER -> if (stage >= 6) "Continue?" else "Game over"
            Phase.ALLCLEAR -> "25 courses cleared"
        }
    }

    /**
     * Order per tick: contacts on the pre-move position, time-out check, guidance, motion,
     * movement, pickups, wall correction, timers, then rivals.
     */
    private fun updateRace(input: Input, controlled: Boolean) {
        val state = raceState
        // The resolver's results are read back from these same objects, and bodies[index + 1]
        // belongs to rival index.
        val player = RacerContactBody(
            nativePosition,
            RacerVector(motion.vx, -motion.vy),
            state,
            bigEat,
            power,
            eatEffectTicks,
        )
        val bodies = listOf(player) + rivals.map { it.contactBody() }
        val contacts = OriginalRacerContacts.resolve(bodies)
        repeat(contacts) { play(OriginalRacerRules.SOUND_EAT) }
        nativePosition = player.position
        // Motion keeps vy in the opposite sign to native y, so it is negated in both directions.
        motion.setSourceVelocity(player.velocity)
        bigEat = player.eaten
        eatEffectTicks = player.eatEffectTicks
        raceState = player.state
        rivals.forEachIndexed { index, rival -> rival.applyContact(bodies[index + 1]) }
        if (raceState == RacerBodyState.RACING && remaining <= 0f) raceState = RacerBodyState.MISSED

        val throttle = controlled && (Action.A in input.held || Action.R in input.held)
        val boost = controlled && (Action.B in input.held || Action.L in input.held)
        if (controlled) {
            val guidance = OriginalRacerBehaviour.guidance(
                stage,
                segment,
                nativePosition,
                OriginalRacerRules.diameter(bigEat),
                0f,
            )
            // segment only advances while the player is in control.
            segment = guidance.strip
        }
        val beforeCharge = motion.charge
        motion.tick(if (controlled) input.x else 0f, throttle, boost, power, bigEat, controlsEnabled = controlled)
        heading = motion.heading
        // The drift sound plays when a positive charge drops to zero while throttling, or while in
        // control with power 1.
        if (beforeCharge > 0 && motion.charge == 0 && (throttle || controlled && power == 1)) {
            play(OriginalRacerRules.SOUND_DRIFT)
        }
        nativePosition = nativePosition + RacerVector(motion.vx, -motion.vy)
        if (controlled) {
            pickups.forEach { (index, pickup) ->
            if (index !in collected && hypot(x - pickup.x, y - pickup.y) < ((OriginalRacerRules.diameter(bigEat) + 32f) * .1f)) {
                collected += index
                power = pickup.item
                powerTicks = 300
                play(OriginalRacerRules.SOUND_ITEM)
            }
        }
        }
        // Wall overlap pushes the body back out, and motion is told of the push with y flipped
        // into its frame.
        OriginalRacerGeometry.displacement(stage, nativePosition, OriginalRacerRules.diameter(bigEat))?.let { correction ->
            if (correction.x != 0f || correction.y != 0f) {
                nativePosition = nativePosition + correction
                motion.wallContactDisplacement(correction.x, -correction.y)
            }
        }
        // Pre-decrement clears power on exactly the tick the counter reaches zero.
        if (powerTicks > 0 && --powerTicks == 0) power = -1
        if (eatEffectTicks > 0) eatEffectTicks--
        rivals.forEach { it.tick(stage, source().rival, pickupRandom, remaining <= 0f) }
    }

    /**
     * Letterboxes a 360-unit square at the surface's centre. An 800 × 400 surface gives size 400,
     * scale about 1.11 and left 200. The backdrop is drawn over the whole surface using negative
     * square coordinates before clipping to the square.
     */
    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        val size = min(width, height)
        if (size <= 0f) return
        val scale = size / SCREEN
        val left = (width - size) / 2f
        val top = (height - size) / 2f
        p.push(left, top, scale)
        p.rect(-left / scale, -top / scale, width / scale, height / scale, 0xFF001230.toInt())
        p.imageRepeatedTinted(
            "classic-stars",
            -left / scale,
            -top / scale,
            width / scale,
            height / scale,
            -left / size,
            -top / size,
            (width - left) / size,
            (height - top) / size,
            1f,
            1f,
            1f,
            1f,
        )
        p.rect(-left / scale, -top / scale, width / scale, height / scale, 0xE0001230.toInt())
        p.clipRect(0f, 0f, SCREEN, SCREEN)
        render(p)
        p.pop()
    }

    override fun render(p: Painter) {
        p.rect(0f, 0f, SCREEN, SCREEN, 0xFF001230.toInt())
        p.image("classic-stars", 0f, 0f, SCREEN, SCREEN)
        p.rect(0f, 0f, SCREEN, SCREEN, 0xE0001230.toInt())
        val scale = 2.5f
        // 2.5 pixels per scaled unit, centred on the camera, whose position is native and so
        // divided by ten; y adds because screen y is negated native y.
        fun sx(value: Float) = 180f + (value - camera.position.x * .1f) * scale
        fun sy(value: Float) = 180f + (value + camera.position.y * .1f) * scale

        OriginalRacerGeometry.walls(stage).forEach { wall ->
            repeat(2) { side ->
                val start = if (side == 0) wall.leftStart else wall.rightStart
                val end = if (side == 0) wall.leftEnd else wall.rightEnd
                // Places a wall tile about every 8 units, with count + 1 samples covering both
                // ends; the length floor keeps count at least 1. Tiles more than 20 pixels
                // off-screen are skipped.
                val count = ceil((end - start).length.coerceAtLeast(.01f) / WALL_TILE_LENGTH).toInt()
                repeat(count + 1) { index ->
                    val amount = index.toFloat() / count
                    val px = sx(start.x + (end.x - start.x) * amount)
                    val py = sy(-start.y - (end.y - start.y) * amount)
                    if (px >= -20f && px <= SCREEN + 20f && py >= -20f && py <= SCREEN + 20f) {
                        // The angle follows the wall direction in screen orientation, and the 90°
                        // turn lays the tall tile along it.
                        p.imageRotated("race-wall", px - 6f / 2f, py - 20f / 2f, 6f, 20f, atan2(start.y - end.y, end.x - start.x) * 180f / PI.toFloat() + 90f)
                    }
                }
            }
        }
        pickups.forEach { (index, pickup) ->
            if (index in collected) return@forEach
            val texture = when (pickup.item) {
                0 -> "zapfish"
                1 -> "redfish"
                else -> "sunfish"
            }
            sprite(p, texture, sx(pickup.x), sy(pickup.y), ITEM_SIZE)
        }
        // Checker strips mark the first row and the finish, in tiles about 10 pixels wide: a
        // 35-pixel span gives 4 tiles of 8.75.
        listOf(OriginalRacerGeometry.row(stage, 0), OriginalRacerGeometry.finish(stage)).forEach { finish ->
            val startX = sx(finish.leftStart.x)
            val startY = sy(-finish.leftStart.y)
            val dx = sx(finish.rightStart.x) - startX
            val dy = sy(-finish.rightStart.y) - startY
            val span = hypot(dx, dy)
            val tiles = ceil(span / 10f).toInt().coerceAtLeast(1)
            val tileWidth = span / tiles
            val angle = atan2(dy, dx) * 180f / PI.toFloat()
            repeat(tiles) { index ->
                val amount = (index + .5f) / tiles
                p.imageRotated(
                    "race-checker",
                    startX + dx * amount - tileWidth / 2f,
                    startY + dy * amount - 10f / 2f,
                    tileWidth,
                    10f,
                    angle,
                )
            }
        }
        rivals.forEach {
            // Rival positions are native, so they are scaled and flipped here.
            if (!it.eaten) sprite(p, "jellyfish", sx(it.position.x * .1f), sy(-it.position.y * .1f), 16f)
        }
        // The player sprite grows with diameter; a diameter of 16 draws at 24 pixels.
        val size = ITEM_SIZE * (OriginalRacerRules.diameter(bigEat) / 16f)
        val spriteName = OriginalRacerRules.textureNames[motion.spriteFrame]
        p.imageRotated(spriteName, sx(x) - size / 2f, sy(y) - size / 2f, size, size, heading * 180f / PI.toFloat() + 90f)
        if (phase == Phase.COUNTDOWN) {
            // A negative digit means nothing is shown on that tick.
            OriginalRacerRules.countdownDigit(phaseTicks).takeIf { it >= 0 }?.let { text(p, it.toString(), 180f, 130f, 42f) }
        }
        if (phase == Phase.CLEAR) {
            text(p, "GOAL!", 180f, 90f, 26f)
            text(p, "STAGE BONUS ${OriginalRacerRules.stageBonus(stage)}", 180f, 150f, 12f)
            text(p, "TIME BONUS ${OriginalRacerRules.timeBonus(stage, clock)}", 180f, 176f, 12f)
            text(p, "RANK BONUS ${OriginalRacerRules.rankBonus(stage, finishRank)}", 180f, 202f, 12f)
        }
        if (phase == Phase.MISS) text(p, "TIME UP!", 180f, 120f, 26f)
        if (phase == Phase.GAMEOVER) {
            text(p, "GAME OVER", 180f, 104f, 24f)
            text(p, "SCORE $score", 180f, 140f, 13f)
            if (stage >= 6) {
                text(p, "CONTINUE?", 180f, 177f, 17f)
                p.rect(65f, 188f, 230f, 40f, 0xBB001230.toInt(), 4f)
                p.rect(65f, 234f, 230f, 40f, 0xBB001230.toInt(), 4f)
                text(p, "YES  STAGE $checkpoint", 180f, 216f, 12f)
                text(p, "NO  START OVER", 180f, 262f, 12f)
            }
        }
        if (phase == Phase.ALLCLEAR) {
            text(p, "CONGRATULATIONS!", 180f, 120f, 17f)
            text(p, "SCORE $score", 180f, 161f, 14f)
        }

        // The minimap fits the route into a 55-pixel box using its larger extent for both axes;
        // the floor of 1 avoids dividing by zero.
        val left = route.minOf(Point::x)
        val top = route.minOf(Point::y)
        val span = maxOf(route.maxOf(Point::x) - left, route.maxOf(Point::y) - top).coerceAtLeast(1f)
        fun mx(value: Float) = 12f + (value - left) * 55f / span
        fun my(value: Float) = 12f + (value - top) * 55f / span
        p.rect(5f, 5f, 69f, 69f, 0xCC090919.toInt())
        for (index in 0 until route.lastIndex) {
            p.line(mx(route[index].x), my(route[index].y), mx(route[index + 1].x), my(route[index + 1].y), 0xFF9DA8C4.toInt(), 2f)
        }
        p.circle(mx(x), my(y), 2.5f, 0xFFF6F2E9.toInt())
    }

    /**
     * Draws monospaced glyphs from a 16-column atlas of 10-pixel cells, centred by half the total
     * width. 'A' gives code 33, so column 1, row 2, source (10, 20). Codes outside 0..63 are
     * clamped.
     */
    private fun text(g: Painter, value: String, x: Float, y: Float, size: Float, center: Boolean = true) {
        val left = if (center) x - value.length * size / 2f else x
        value.forEachIndexed { index, character ->
            val code = (character.code - 32).coerceIn(0, 63)
            g.imageRegion("classic-font", left + index * size, y - size, size, size, (code % 16 * 10).toFloat(), (code / 16 * 10).toFloat(), 10f, 10f)
        }
    }

    private companion object {
        const val ITEM_SIZE = 24f
        const val WALL_TILE_LENGTH = 8f
        const val SCREEN = 360f
        /**
         * One simulation tick, the step used by update's accumulator loop.
         */
        const val DT = 1.0 / 60.0
    }
}
