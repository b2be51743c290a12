/*
 * Wraps OriginalFlappySimulation, stepping it at a fixed 60 ticks per second from variable frame
 * time, and layers title, ready, crash, results and replay-fade presentation on top. update feeds
 * tick, which advances the simulation, copies its score, sets feedback codes, advances the fade
 * counters and sparkles, and ends a replay fade by calling finishReplay to reset the round. press,
 * tap and tapViewport either move between the two menu buttons or flap, and menu choices are
 * posted as a Request that consumeRequest hands out once. Rendering lays out a 288x512 logical
 * field, scaled and centred, and fills any margins with tiled backdrop, pipes and ground. The same
 * SourceRandom is handed to the simulation and is also drawn from here for appearance and
 * sparkles.
 */
package com.dalmefen.retrogames

import kotlin.math.min

/**
 * The private constructor lets readyForReference start directly at the ready screen, while the
 * public one starts at the title.
 */
class FlappyGame private constructor(
    settings: Settings,
    seed: Int,
    startAtReady: Boolean,
) : BaseGame(GameId.FLAPPY, settings, seed) {
    constructor(settings: Settings, seed: Int) : this(settings, seed, false)

    private val sourceRandom = OriginalFlappySimulation.SourceRandom(seed)

    // A start at the ready screen skips the title round's appearance and draws the next one.
    private val appearance = run {
        val night = sourceRandom.next() % 10 <= 3
        val bird = sourceRandom.next() % 3
        // Both title draws happen even when discarded, so a ready start uses the stream the way a
        // title followed by finishReplay would: night, one skipped value, then bird.
        if (startAtReady) {
            val nextNight = sourceRandom.next() % 10 <= 3
            sourceRandom.next()
            Pair(nextNight, sourceRandom.next() % 3)
        } else {
            Pair(night, bird)
        }
    }
    var isTitle = !startAtReady
        private set

    /**
     * gapY is bottom - 48, the middle of the 96-pixel gap drawPipe leaves between the two pipe
     * images.
     */
    data class Pipe(
        val x: Float,
        val gapY: Float,
        val passed: Boolean = false,
    )

    enum class Request {
        RESTART,
        SCORES,
    }

    private data class TitleFrame(
        val night: Boolean,
        val bird: Int,
        val ground: Int,
        val bob: Int,
        val frame: Int,
    )

    internal val simulation = OriginalFlappySimulation(seed, sourceRandom)
    /**
     * For example, a simulation pipe at x 70 with bottom 300 becomes Pipe(70f, 252f, passed =
     * true), because passed only tests x < 79.
     */
    val pipes: List<Pipe>
        get() = simulation.pipes.map { Pipe(it.x.toFloat(), it.bottom - 48f, it.x < 79) }
    val y: Float get() = simulation.birdY + 10f
    /**
     * The simulation is stepped once per 1/60 s, so multiplying by 60 turns a per-tick value into
     * a per-second one.
     */
    val velocity: Float get() = simulation.velocity * 60f
    val started: Boolean get() = !simulation.idle
    val crashed: Boolean get() = simulation.crashed
    /**
     * While true, tapViewport hit-tests the two buttons instead of flapping.
     */
    val usesMenuTouch: Boolean get() = isTitle || over || replayTick != null
    private var accumulator = 0.0
    private var readyTicks = 0
    private var readyFadeTicks = 0
    private var selectedButton = 0
    private var showButtonFocus = false
    private var referenceRendering = settings.flappyReferenceRendering
    private var request: Request? = null
    private var bestScore = 0
    /**
     * A best score that arrives during the results or replay fade is held here and applied by
     * finishReplay, so the panel on screen does not change.
     */
    private var nextBestScore: Int? = null

    /**
     * Non-null only during the fade to black after restartRound, and all input is ignored until
     * finishReplay clears it.
     */
    private var replayTick: Int? = null
    /**
     * Counts from 1 to 30 after a start or reset; restartRound refuses to run until it reaches 30.
     */
    private var fadeInTick = 1
    private var night = appearance.first
    private var bird = appearance.second

    /**
     * Set by finishReplay when leaving the title, so the frame drawn right after it still shows
     * the title; tick clears it first thing.
     */
    private var titleExitFrame: TitleFrame? = null
    private val sparkles = mutableListOf<Sparkle>()
    private var exitingPipe: OriginalFlappySimulation.Pipe? = null
    private var firstPipeEnteredField = false

    init {
        status = if (isTitle) "Flappy Bird" else "Get ready"
    }

    internal val sourceNight: Boolean get() = night
    internal val sourceBirdVariant: Int get() = bird
    /**
     * During a replay the overlay grows with cubicOut(replayTick, 30); otherwise it shrinks as
     * fadeInTick climbs toward 30.
     */
    internal val sourceBlackAlpha: Float
        get() = replayTick?.let { OriginalFlappyPresentation.cubicOut(it, 30) }
            ?: (1f - OriginalFlappyPresentation.cubicOut(fadeInTick, 30))
    /**
     * Before the first flap the ready art ramps in, for example 15 ticks gives 0.5; after it, it
     * fades out over 30 ticks.
     */
    internal val sourceReadyAlpha: Float
        get() = if (!started) {
            (readyTicks * (1f / 30f)).coerceAtMost(1f)
        } else {
            (1f - readyFadeTicks * (1f / 30f)).coerceAtLeast(0f)
        }

    override fun update(dt: Float, input: Input) {
        // Negative dt is clamped to zero, and leftover time carries over, so a dt of 0.04 runs two
        // ticks and keeps about 0.0067 s.
        accumulator += dt.toDouble().coerceAtLeast(0.0)
        while (accumulator >= 1.0 / 60.0) {
            accumulator -= 1.0 / 60.0
            tick()
        }
    }

    /**
     * A request is returned once, then cleared.
     */
    fun consumeRequest(): Request? = request.also { request = null }

    fun setReferenceRendering(enabled: Boolean) {
        referenceRendering = enabled
    }

    fun setBestScore(value: Int) {
        if (over || replayTick != null) {
            nextBestScore = value.coerceAtLeast(0)
        } else {
            bestScore = value.coerceAtLeast(0)
        }
    }

    fun restartRound() {
        // The 30-tick replay only begins here; finishReplay performs the actual reset when it
        // ends.
        if (replayTick != null || fadeInTick < 30) return
        replayTick = 1
        over = false
        request = null
        feedback = 4
    }

    private fun tick() {
        titleExitFrame = null
        elapsed += 1f / 60f
        val wasCrashed = crashed
        val oldScore = score
        // The leading pipe and scroll are read before simulation.tick, because the tick may
        // recycle pipes[0].
        val outgoing = simulation.pipes[0]
        val outgoingX = outgoing.x
        val outgoingBottom = outgoing.bottom
        val scroll = simulation.scroll
        val hadPipes = simulation.warmup == 0
        // This records that the leading pipe has been on screen, so its copy is only kept if it
        // was seen.
        if (hadPipes && outgoingX in 0 until 288) firstPipeEnteredField = true
        simulation.tick()
        score = simulation.score
        exitingPipe?.let {
            it.x -= scroll
            if (it.x + 52 < -1024) exitingPipe = null
        }
        // Keep drawing the first pipe after the simulation recycles it off the left edge.
        if (hadPipes && scroll > 0 && outgoingX - scroll < -52) {
            if (firstPipeEnteredField) {
                exitingPipe = OriginalFlappySimulation.Pipe(outgoingX - scroll, outgoingBottom)
            }
            firstPipeEnteredField = false
        }
        if (isTitle) simulation.titlePose()
        else if (!started) readyTicks += 1
        else readyFadeTicks += 1
        // wasCrashed was read before the tick, so this branch fires only on the tick the crash
        // begins.
        if (!wasCrashed && crashed) {
            feedback = 3
            status = "$score pipes"
        } else if (score > oldScore) {
            feedback = 2
        }
        // The drawing code shows the game-over banner from 34 ticks after the crash and the
        // results panel from 93.
        val death = simulation.ticksAfterCrash
        if (crashed && simulation.pipeCrash && death == 17) feedback = 5
        if (crashed && death == 34) feedback = 4

        if (crashed && death >= 34) {
            if (death == 93) feedback = 4
            // A round with score 0 sets over at tick 123, and any other round at 153; over enables
            // the menu buttons.
            val finish = if (score > 0) 153 else 123
            if (death >= finish && replayTick == null) over = true
            // With score 10 or more, a sparkle is added at ticks 182, 212 and so on, placed by two
            // further random draws.
            if (score >= 10 && death > 152 && (death - 152) % 30 == 0) {
                sparkles += Sparkle(
                    54 + sourceRandom.between(0, 50),
                    234 + sourceRandom.between(0, 50),
                )
            }
        }
        sparkles.forEach { it.age += 1 }
        // Each sparkle lives 35 ticks, which covers the five 7-tick blink frames in drawResults.
        sparkles.removeAll { it.age >= 35 }
        if (fadeInTick < 30) fadeInTick += 1
        // replayTick starts at 1 and finishReplay runs when it would reach 30, which is 29 ticks
        // after restartRound.
        replayTick?.let { tick ->
            if (tick + 1 >= 30) finishReplay() else replayTick = tick + 1
        }
    }

    override fun press(action: Action) {
        if (replayTick != null) return
        // In menu mode, any direction toggles between the two buttons, and A activates the
        // selected one.
        if (isTitle || over) {
            when (action) {
                Action.LEFT, Action.RIGHT, Action.UP, Action.DOWN -> {
                    selectedButton = 1 - selectedButton
                    showButtonFocus = true
                }

                Action.A -> {
                    if (selectedButton == 0) {
                        val replay = !isTitle
                        restartRound()
                        // RESTART is posted only from the results screen and only if restartRound
                        // actually started a replay; from the title it is not posted.
                        if (replay && replayTick != null) request = Request.RESTART
                    } else {
                        feedback = 4
                        request = Request.SCORES
                    }
                }

                else -> Unit
            }
            return
        }
        // A flap needs A, no crash, and the ready art fully faded in, which takes 30 ticks.
        if (action != Action.A || crashed || readyTicks < 30) return
        val first = !started
        if (simulation.flap()) {
            feedback = 1
            // readyFadeTicks resets on the first flap, so the ready art fades out from full
            // strength.
            if (first) readyFadeTicks = 0
            status = ""
        }
    }

    override fun tap(x: Float, y: Float) = press(Action.A)

    fun tapViewport(x: Float, y: Float, width: Float, height: Float) {
        if (replayTick != null) return
        if (!usesMenuTouch) {
            press(Action.A)
            return
        }
        // For example, a 576x1024 view gives scale 2 with no offset, so a tap at (100, 700) maps
        // to (50, 350), which selects the play button.
        val scale = min(width / 288f, height / 512f)
        val px = (x - (width - 288f * scale) / 2f) / scale
        val py = (y - (height - 512f * scale) / 2f) / scale
        if (py !in 330f..420f) return
        showButtonFocus = false
        // x = 144 matches the first range, so the shared edge selects play.
        when (px) {
            in 10f..144f -> {
                selectedButton = 0
                press(Action.A)
            }

            in 144f..278f -> {
                selectedButton = 1
                press(Action.A)
            }
        }
    }

    private fun finishReplay() {
        if (isTitle) titleExitFrame = titleFrame()
        // The draw order matches the ready start in the constructor: night, one skipped value,
        // then bird.
        night = sourceRandom.next() % 10 <= 3
        sourceRandom.next()
        bird = sourceRandom.next() % 3
        simulation.restartRound()
        score = 0
        over = false
        status = "Get ready"
        // A best score deferred during the results is applied only now.
        nextBestScore?.let { bestScore = it }
        nextBestScore = null
        readyTicks = 0
        readyFadeTicks = 0
        selectedButton = 0
        showButtonFocus = false
        request = null
        sparkles.clear()
        exitingPipe = null
        firstPipeEnteredField = false
        replayTick = null
        fadeInTick = 1
        isTitle = false
    }

    override fun render(p: Painter) = renderGameplay(p, 360f, 360f)

    /**
     * When flappyFramebuffer returns false, the scene is drawn straight to the painter instead.
     */
    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        val profile = if (referenceRendering) {
            FlappyFramebufferPainter.Profile.REFERENCE_SWIFTSHADER_DISPLAY
        } else {
            FlappyFramebufferPainter.Profile.RGB565
        }
        if (!p.flappyFramebuffer(width, height, profile, ::renderFramebufferScene)) {
            renderFramebufferScene(p, width, height)
        }
    }

    private fun renderFramebufferScene(p: Painter, width: Float, height: Float) {
        // For example, 360x360 gives scale 0.703, a field 202.5 wide, left 78.75 and top 0.
        val scale = min(width / 288f, height / 512f)
        val left = (width - 288f * scale) / 2f
        val top = (height - 512f * scale) / 2f
        val title = titleExitFrame ?: if (isTitle) titleFrame() else null
        val shownNight = title?.night ?: night
        val ground = title?.ground ?: simulation.groundX
        val backdrop = if (shownNight) "bg_night" else "bg_day"
        p.rect(0f, 0f, width, height, if (shownNight) -0xFF786D else -0xB13F36)
        // Tiling starts one tile left of the field, so the backdrop also covers the left margin.
        var tile = left - 288f * scale
        while (tile < width) {
            p.image(asset(backdrop), tile, top, 288f * scale, 512f * scale)
            tile += 288f * scale
        }

        // Pipes are hidden on the title and during warmup; the leading pipe is also kept at
        // exactly x -52 if it has been on screen.
        val visiblePipes = if (title != null || simulation.warmup != 0) {
            emptyList()
        } else {
            simulation.pipes.filterIndexed { index, pipe ->
                pipe.x > -52 || (index == 0 && firstPipeEnteredField && pipe.x == -52)
            } + listOfNotNull(exitingPipe)
        }
        // In a top margin, pipe_down is extended upward by stretching its top row of 52x1 pixels.
        if (top > 0f) {
            for (pipe in visiblePipes) {
                p.imageRegion(
                    asset("pipe_down"),
                    left + pipe.x * scale,
                    0f,
                    52f * scale,
                    top,
                    0f,
                    0f,
                    52f,
                    1f,
                )
            }
        }
        // These margin copies are drawn unclipped; the pipes inside the field are drawn again by
        // drawRound under the clip.
        if (width > 288f * scale && visiblePipes.isNotEmpty()) {
            p.push(left, top, scale)
            visiblePipes.forEach { drawPipe(p, it) }
            p.pop()
        }
        if (top + 400f * scale < height) {
            p.rect(0f, top + 400f * scale, width, height - (top + 400f * scale), -0x21276B)
            // The floor tiles are offset one tile width of 336 to the left of groundX, so the left
            // margin is covered.
            var floor = left + (ground - 336).toFloat() * scale
            while (floor < width) {
                p.image(asset("land"), floor, top + 400f * scale, 336f * scale, 112f * scale)
                floor += 336f * scale
            }
        }

        p.push(left, top, scale)
        p.clipRect(0f, 0f, 288f, 512f)
        p.image(asset(backdrop), 0f, 0f, 288f, 512f)
        if (title != null) drawTitle(p, title) else drawRound(p)
        p.pop()

        // A white flash fades over the first 60 ticks after the crash, with its strength put in
        // the alpha byte.
        if (crashed && title == null) {
            val flash = 1f - OriginalFlappyPresentation.quintOut(
                (simulation.ticksAfterCrash + 1).coerceAtMost(60),
                60,
            )
            if (flash > 0f) {
                val alpha = (flash * 255f).toInt().coerceIn(0, 255)
                p.rect(0f, 0f, width, height, (alpha shl 24) or 0x00ffffff)
            }
        }
        // The black overlay is drawn last, so fades cover the whole view, margins included.
        val black = sourceBlackAlpha
        if (black > 0f) {
            p.rect(0f, 0f, width, height, (black * 255f).toInt().coerceIn(0, 255) shl 24)
        }
    }

    private fun titleFrame() = TitleFrame(
        night = night,
        bird = bird,
        ground = simulation.groundX,
        bob = simulation.idleOffset.toInt(),
        frame = simulation.animationFrame,
    )

    private fun drawTitle(p: Painter, frame: TitleFrame) {
        p.image(asset("title"), 55f, 150f, 178f, 48f)
        p.imageRotated(
            asset("bird${frame.bird}_${frame.frame}"),
            120f,
            204f + frame.bob,
            48f,
            48f,
            0f,
        )
        p.image(asset("land"), frame.ground.toFloat(), 400f, 336f, 112f)
        p.image(asset("brand_copyright"), 81f, 418f, 126f, 14f)
        drawButtons(p)
    }

    private fun drawRound(p: Painter) {
        if (simulation.warmup == 0) {
            simulation.pipes.forEachIndexed { index, pipe ->
                if (index == 2 && pipe.x >= 288) return@forEachIndexed
                drawPipe(p, pipe)
            }
        }
        val death = simulation.ticksAfterCrash
        val result = OriginalFlappyPresentation.results(death, score, bestScore)
        if (crashed && death >= 34) {
            p.imageAlpha(
                asset("text_game_over"),
                42f,
                130f + result.bannerY,
                204f,
                54f,
                result.bannerAlpha,
            )
        } else {
            drawScore(p, score)
        }
        // Once the simulation reports its animation done, the bird stays on frame 1.
        val frame = if (simulation.animationDone) 1 else simulation.animationFrame
        p.imageRotated(
            asset("bird${bird}_$frame"),
            66f,
            simulation.birdY - 14f + simulation.idleOffset.toInt(),
            48f,
            48f,
            simulation.angle.toInt().toFloat(),
        )
        p.image(asset("land"), simulation.groundX.toFloat(), 400f, 336f, 112f)
        val readyAlpha = sourceReadyAlpha
        if (readyAlpha > 0f) {
            p.imageAlpha(asset("text_ready"), 46f, 146f, 196f, 62f, readyAlpha)
            p.imageAlpha(asset("tutorial"), 87f, 220f, 114f, 98f, readyAlpha)
        }
        if (crashed && death >= 93) drawResults(p, death)
    }

    private fun drawScore(p: Painter, value: Int) {
        val text = value.toString()
        // A '1' advances 12 and other digits 20, and each glyph's advance is its width minus 4;
        // for example, "10" totals 34, so drawing starts at 127.
        val total = text.sumOf { if (it == '1') 12 else 20 } + 2
        var x = (144 - total / 2).toFloat()
        for (digit in text) {
            val w = if (digit == '1') 16f else 24f
            // The asset name uses the character code padded to three digits, so '0' becomes
            // font_048.
            p.image(asset("font_${digit.code.toString().padStart(3, '0')}"), x, 78f, w, 44f)
            x += w - 4f
        }
    }

    /**
     * Digits are placed right to left from the right edge, so the last digit of a number with
     * right edge 235 sits at 219.
     */
    private fun drawSmallNumber(p: Painter, value: Int, right: Float, y: Float) {
        var x = right - 16f
        value.toString().reversed().forEach { digit ->
            p.image(asset("number_score_0$digit"), x, y, 16f, 20f)
            x -= 16f
        }
    }

    private fun drawResults(p: Painter, death: Int) {
        val result = OriginalFlappyPresentation.results(death, score, bestScore)
        val panelY = result.panelY
        p.image(asset("score_panel"), 25f, panelY.toFloat(), 238f, 126f)
        drawSmallNumber(p, result.shownScore, 235f, panelY + 36f)
        drawSmallNumber(p, result.best, 235f, panelY + 78f)
        if (result.newBest) p.image(asset("new"), 167f, panelY + 60f, 32f, 14f)
        result.medal?.let { p.image(asset("medals_$it"), 57f, panelY + 44f, 44f, 44f) }
        if (over || replayTick != null) drawButtons(p)
        for (sparkle in sparkles) {
            // age / 7 selects blink frames 0, 1, 2, 1, 0, with the index capped at 4.
            val frame = listOf(0, 1, 2, 1, 0)[(sparkle.age / 7).coerceAtMost(4)]
            p.image(asset("blink_0$frame"), sparkle.x - 4f, sparkle.y - 4f, 10f, 10f)
        }
    }

    private fun drawPipe(p: Painter, pipe: OriginalFlappySimulation.Pipe) {
        p.image(asset("pipe_up"), pipe.x.toFloat(), pipe.bottom.toFloat(), 52f, 320f)
        // The lower pipe starts at bottom and the upper one ends at bottom - 96, which leaves a
        // 96-pixel gap.
        p.image(asset("pipe_down"), pipe.x.toFloat(), pipe.bottom - 416f, 52f, 320f)
    }

    private fun drawButtons(p: Painter) {
        p.image(asset("button_play"), 20f, 340f, 116f, 70f)
        p.image(asset("button_score"), 152f, 340f, 116f, 70f)
        if (showButtonFocus) {
            // A 68x2 bar under the selected button shows keyboard focus; tapViewport hides it.
            p.rect(if (selectedButton == 0) 44f else 176f, 405f, 68f, 2f, -0x71DA6)
        }
    }

    private data class Sparkle(
        val x: Int,
        val y: Int,
        var age: Int = 0,
    )

    companion object {
        fun readyForReference(settings: Settings, seed: Int): FlappyGame =
            FlappyGame(settings, seed, true)

        private fun asset(name: String) = "flappy-original-$name"

        /**
         * Tests a 20x20 box centred on (x, y) against two 52x320 pipe rectangles, one ending at
         * the top of the gap and one starting at its bottom. For example, gapY 250 with gap 100
         * puts the upper pipe from -120 to 200 and starts the lower pipe at 300.
         */
        internal fun intersectsPipe(x: Float, y: Float, pipeX: Float, gapY: Float, gap: Float): Boolean =
            OriginalFlappySimulation.intersects(
                (x - 10).toInt(),
                (y - 10).toInt(),
                20,
                20,
                pipeX.toInt(),
                (gapY - gap / 2 - 320).toInt(),
                52,
                320,
            ) ||
                OriginalFlappySimulation.intersects(
                    (x - 10).toInt(),
                    (y - 10).toInt(),
                    20,
                    20,
                    pipeX.toInt(),
                    (gapY + gap / 2).toInt(),
                    52,
                    320,
                )
    }
}
