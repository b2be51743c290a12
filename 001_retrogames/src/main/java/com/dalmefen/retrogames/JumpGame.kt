/*
 * A vertical platform-jumping stage game driven by a fixed 60-per-second tick: each tick moves the
 * platforms, applies gravity and input to the player, checks pickups, the goal and landings, and
 * raises a hazard line from below. resetStage builds the platform and pickup lists from
 * JumpLayouts, tick mutates them, and renderWorld draws them. press, release and tap only set
 * flags that the next tick consumes. When a stage ends, the game hands off to
 * OriginalJumpPresentation, whose events drive retries, stage advances and restarts, and finished
 * runs are held until drainRecords.
 */
package com.dalmefen.retrogames

import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

class JumpGame(settings: Settings, seed: Int, initialStage: Int = 1) : BaseGame(GameId.JUMP, settings, seed), CampaignGame {
    /**
     * home keeps the construction-time x. sourceScrollSpeed is initialSpeed in 12-pixel tile
     * units, so an initialSpeed of 24 gives 2.
     */
    data class Platform(var x: Float, val y: Float, val width: Float, val type: Int, val home: Float = x,
                        val initialSpeed: Float = 0f, var speed: Float = initialSpeed,
                        val sourceScrollSpeed: Float = initialSpeed / Pixels12) {
        /**
         * Kept in tile units; scroll converts it to pixels, so 1.5 becomes 18.
         */
        var sourceScroll = 0f; private set
        val scroll get() = sourceScroll * Pixels12
        /**
         * tick calls this only for type 1 platforms, once per tick with step 1.
         */
        internal fun advanceScroll() { sourceScroll = OriginalJumpMotion.conveyor(sourceScroll, sourceScrollSpeed, 1f) }
    }

    /**
     * resetStage clears taken on every reset, so a retry restores collected pickups.
     */
    data class Pickup(val x: Float, val y: Float, val type: Int, var taken: Boolean = false)
    /**
     * power is -1 when no power is active and otherwise power + 4. state is 2 for a pending clear,
     * 1 for a pending death and 0 otherwise.
     */
    data class ReferenceState(val x: Float, val y: Float, val vx: Float, val vy: Float, val grounded: Boolean,
                              val charge: Int, val powerFrames: Int, val power: Int, val animation: Int, val state: Int)
    data class FinishedRun(val score: Int, val stage: Int, val cleared: Boolean)
    /**
     * Clamped, so an initialStage of 0 starts at 1 and 30 starts at 25.
     */
    override var stage = initialStage.coerceIn(1, 25); private set
    val platforms = mutableListOf<Platform>(); val pickups = mutableListOf<Pickup>()
    /**
     * Set by press or tap only in menu mode, and cleared after every tick in update.
     */
    private var yesPressed = false; private var noPressed = false
    private val finishedRuns = mutableListOf<FinishedRun>()
    var lives = 3; private set
    var x = 180f; private set
    var y = 30f; private set
    var goalY = 0f; private set
    /**
     * One generator lives for the whole game, so each new layout continues its sequence. A retry
     * with newLayout false draws nothing from it.
     */
    private val layoutRandom = JumpRandom(seed)
    /**
     * ink is the hazard height in world units; it starts 1200 below the start and rises 2.25 per
     * tick. ticks accumulates real time for the fixed step.
     */
    private var vx = 0f; private var vy = 0f; private var camera = 135f; private var ink = -1200f; private var chargeFrames = 0
    /**
     * support is the platform landed on during the last tick; its speed is added to x on the next
     * tick.
     */
    private var grounded = false; private var support: Platform? = null; private var spriteFrame = 0; internal var stageTicks = 0; private set
    internal var backgroundPhase = 0f; private set
    internal val presentation = OriginalJumpPresentation()
    private var pendingClear = false; private var pendingDeath = false
    private var power = 0; private var powerFrames = 0; private var airJump = false
    private var ticks = 0f; private var released = false; private var pressedSinceTick = false
    init { resetStage(newLayout = true) }

    /** Returns the runs finished since the last call and forgets them. */
    fun drainRecords(): List<FinishedRun> = finishedRuns.toList().also { finishedRuns.clear() }

    /**
     * When true, press and tap become yes/no answers instead of jump input.
     */
    val usesMenuTouch get() = presentation.state == 3 && stage >= 6 && !over

    internal fun referenceState() = ReferenceState(x, y, vx, vy, grounded, chargeFrames, powerFrames, if (power == 0) -1 else power + 4, spriteFrame,
        when { pendingClear -> 2; pendingDeath -> 1; else -> 0 })

    /**
     * resetAccumulator is false when called from inside tick, so leftover time in update's loop is
     * kept.
     */
    private fun resetStage(newLayout: Boolean, resetAccumulator: Boolean = true) {
        if (newLayout) {
            val sourceLayout = JumpLayouts.generate(stage, layoutRandom)
            platforms.clear(); pickups.clear()
            // Types up to 3 become platforms, with x converted from a center to a left edge.
            // Entity x 15, width 4, row 10 gives x (15-2)*12=156, y 126, width 48. Higher types
            // become pickups typed from 0.
            sourceLayout.entities.forEach { entity ->
                if (entity.type <= 3) platforms.add(Platform((entity.x - entity.width / 2f) * Pixels12,
                    entity.row * Pixels12 + 6f, entity.width * Pixels12, entity.type, initialSpeed = entity.speed * Pixels12,
                    sourceScrollSpeed = entity.speed))
                else pickups.add(Pickup(entity.x * Pixels12, entity.row * Pixels12, type = entity.type - 4))
            }
            goalY = sourceLayout.goalRow * Pixels12
        }
        // Runs on both paths, so retries on the same layout restore pickups.
        pickups.forEach { it.taken = false }
        x = 180f; y = 30f; vx = 0f; vy = 0f; camera = 135f; ink = -1200f; chargeFrames = 0; grounded = false
        support = null; presentation.reset(); stageTicks = 0; pendingClear = false; pendingDeath = false; power = 0
        powerFrames = 0; airJump = false; released = false; if (resetAccumulator) ticks = 0f; spriteFrame = 0
    }

    override fun continueFromCheckpoint() {
        // checkpoint comes from the base game; the stage restarts there with 3 lives, score 0 and
        // a fresh layout.
        stage = checkpoint; lives = 3; score = 0; over = false; backgroundPhase = 0f; resetStage(newLayout = true)
    }

    /** Records the finished run, starts a fresh attempt and immediately reruns the selected continue checkpoint. */
    private fun sourceRestart(checkpoint: Int) {
        // cleared is true only when the presentation shows state 4, the congratulations screen.
        finishedRuns.add(FinishedRun(score, stage, presentation.state == 4))
        // Always builds stage 1 first, which draws from layoutRandom even when the run then jumps
        // to a later checkpoint.
        stage = 1; lives = 3; score = 0; backgroundPhase = 0f; resetStage(newLayout = true, resetAccumulator = false)
        if (checkpoint > 1) { stage = checkpoint; resetStage(newLayout = true, resetAccumulator = false) }
        status = "Stage $stage / 25 · $lives lives"
    }

    /**
     * A charge is kept while a clear or death is pending; only the input flags are dropped.
     */
    override fun cancelInput() { if (!pendingClear && !pendingDeath) { chargeFrames = 0; spriteFrame = 0 }; released = false; pressedSinceTick = false; yesPressed = false; noPressed = false }

    override fun press(action: Action) {
        // In menu mode A or R answers yes and B or L answers no; otherwise only A counts, and only
        // while nothing is pending.
        if (usesMenuTouch) { if (action == Action.A || action == Action.R) yesPressed = true; if (action == Action.B || action == Action.L) noPressed = true }
        else if (action == Action.A && !pendingClear && !pendingDeath) pressedSinceTick = true
    }
    override fun tap(x: Float, y: Float) {
        // The accepted x span matches the black panel drawn at -22.5 with width 405. The y bands
        // split yes (180 to 217.5) from no (217.5 to 255).
        if (!usesMenuTouch || x !in -22.5f..382.5f) return
        if (y in 180f..<217.5f) yesPressed = true else if (y in 217.5f..255f) noPressed = true
    }
    /** Converts an aspect-fitted on-screen finger position into the 360-wide menu coordinate space. */
    fun tapViewport(x: Float, y: Float, width: Float, height: Float) { val scale = min(width, height) / SourcePixels; if (scale > 0f) tap((x - width / 2f) / scale + 180f, (y - height / 2f) / scale + 180f) }
    /**
     * A press and release within one tick sets chargeFrames to 1, so a quick tap still produces a
     * small jump.
     */
    override fun release(action: Action) { if (action == Action.A && !pendingClear && !pendingDeath) { if (pressedSinceTick && chargeFrames == 0) chargeFrames = 1; released = true; pressedSinceTick = false } }

    override fun update(dt: Float, input: Input) {
        if (over) return
        ticks += dt
        // The epsilon absorbs float rounding: with dt 0.05 the third subtraction would fall just
        // short, yet three ticks run. The loop stops as soon as the game is over.
        while (ticks + 0.000001f >= 0.016666668f && !over) { ticks -= 0.016666668f; tick(input); yesPressed = false; noPressed = false }
    }

    private fun tick(input: Input) {
        elapsed += 0.016666668f
        // The stage timer, background and camera advance only while the presentation is in play
        // state 0.
        if (presentation.state == 0) { stageTicks++; backgroundPhase = OriginalJumpBackground.nextPhase(backgroundPhase); camera = OriginalJumpMotion.camera(y, camera, 135f) }
        // choice is null outside menu mode; holding A/R or B/L counts the same as a press.
        val choice = if (usesMenuTouch) OriginalJumpContinue.choice(stage, presentation.sceneTicks, yesPressed || input.held.contains(Action.A) || input.held.contains(Action.R), noPressed || input.held.contains(Action.B) || input.held.contains(Action.L)) else null
        if (choice != null) { feedback = choice.sound; sourceRestart(choice.checkpoint) }
        else presentation.step(if (pendingClear) 2 else if (pendingDeath) 1 else 0, lives, stage == 25, stage)
            .also { event ->
                when (event) {
                    OriginalJumpPresentation.Event.MISS -> { feedback = 3; released = false; pressedSinceTick = false }
                    OriginalJumpPresentation.Event.GOAL -> { feedback = 2; released = false; pressedSinceTick = false }
                    // A retry keeps the current layout and costs one life.
                    OriginalJumpPresentation.Event.RETRY -> { lives--; resetStage(newLayout = false, resetAccumulator = false) }
                    // awardStage runs before stage++, so the award uses the cleared stage's number
                    // and time.
                    OriginalJumpPresentation.Event.ADVANCE -> { awardStage(); stage++; resetStage(newLayout = true, resetAccumulator = false) }
                    OriginalJumpPresentation.Event.CONGRATULATIONS -> awardStage()
                    OriginalJumpPresentation.Event.FINISH -> sourceRestart(1)
                    else -> {}
                }
            }
        // While a clear or death is pending, only the player animation runs and physics is frozen.
        if (pendingClear || pendingDeath) { val state = if (pendingClear) 2 else 1; presentation.playerStep(state, state); return }
        // Power 3 triples the speed caps, gravity, charge rate and air control.
        val sourceScale = if (power == 3) 3f else 1f
        val viewRadius = SourceRadius
        // The source advances scrolling and sliding entities before gravity; collision and platform
        // carry therefore use the post-world position, but the camera uses the pre-move player y.
        platforms.forEach { p -> if (p.type == 1) p.advanceScroll() else OriginalJumpMotion.world(p.type, p.x, p.y, p.speed, 12f, SourceRight - p.width, p.scroll, Pixels12, 2.25f).let {
            p.x = it.x; p.speed = it.speed } }
        ink += 2.25f
        // Drag is 0.5% per tick; a vx of 4 becomes 3.98 and is then clamped to 3.75 at scale 1.
        vx = (vx * 0.995f).coerceIn(-3.75f * sourceScale, 3.75f * sourceScale)
        vy = maxOf(-3.75f * sourceScale, vy - 0.225f * sourceScale)
        // x wraps around the 360-wide column before the previous support's speed is added, so the
        // carry itself is not wrapped.
        x = OriginalJumpMotion.wrap(x + vx, SourcePixels) + (support?.speed ?: 0f)
        y += vy
        // Captured before landing changes vy, so every collision test uses this tick's fall speed.
        val fallSpeed = vy
        val pickup = pickups.firstOrNull { !it.taken && OriginalJumpMotion.pickup(x, y, chargeFrames > 0, it.x, it.y, SourceRadius, Pixels12, Pixels12) }
        // Collecting a pickup makes reachedGoal false, so the goal is not tested on that tick.
        // Type 1 bounces with vy = sqrt(0.6*480*1.6)*0.75, about 16.1 at scale 1. Other types
        // start a 600-tick power, and type 2 also grants an air jump.
        val reachedGoal = pickup?.also { it.taken = true; feedback = 2; if (it.type == 1) { vy = sqrt(0.6f * sourceScale * SourceJumpHeight * 1.6f) * 0.75f; chargeFrames = 0 } else { power = it.type; powerFrames = 600; if (power == 2) airJump = true } }?.let { false }
            ?: OriginalJumpMotion.pickup(x, y, chargeFrames > 0, 180f, goalY, SourceRadius, Pixels12, Pixels12)
        // Both are recomputed every tick, so leaving a platform drops the carry.
        grounded = false; support = null
        var touchedInk = false
        // The hazard is tested first as a full-width surface 6 above ink; touching it counts as
        // grounded and marks the run for death.
        val lava = OriginalJumpCollision.lands(x, y - viewRadius, fallSpeed, viewRadius, 0f, ink + 6f, SourcePixels, 4)
        if (lava) { y = ink + 6f + viewRadius; grounded = true; touchedInk = true; vx = 0f }
        else platforms.asReversed().firstOrNull { OriginalJumpCollision.lands(x, y - viewRadius, fallSpeed, viewRadius, it.x, it.y, it.width, it.type) }?.let { p -> y = p.y + viewRadius; grounded = true; support = p; airJump = power == 2; vx = OriginalJumpCollision.landedVx(vx, p.type); vy = OriginalJumpCollision.landedVy(vy, p.type) }
        // Charge is capped at 60 and rises by 3 per tick under power 3.
        if (input.held.contains(Action.A)) chargeFrames = minOf(60, chargeFrames + sourceScale.toInt())
        if (released || !input.held.contains(Action.A)) {
            // vy = sqrt(0.6*scale*height*charge/60)*0.75. A 30-tick charge at scale 1 gives
            // sqrt(144)*0.75 = 9, and a full charge gives about 12.7.
            if (chargeFrames > 0 && (grounded || airJump)) { vy = sqrt(0.6f * sourceScale * (if (power == 3) 576f else SourceJumpHeight) * chargeFrames / SourceChargeFrames) * 0.75f; if (!grounded) airJump = false; feedback = 1 }
            chargeFrames = 0; released = false
        }
        // Air control is five times weaker while charging.
        if (!grounded) vx += input.x * (if (chargeFrames > 0) 0.015f else 0.075f) * sourceScale
        if (powerFrames > 0 && --powerFrames == 0) { power = 0; airJump = false }
        spriteFrame = OriginalJumpAnimation.advance(spriteFrame, chargeFrames)
        // The goal takes precedence over the hazard on the same tick.
        if (reachedGoal) pendingClear = true else if (touchedInk) { pendingDeath = true; spriteFrame = 0 }
        presentation.playerStep(0, if (pendingClear) 2 else if (pendingDeath) 1 else 0)
        status = "Stage $stage / 25 · $lives lives"
    }

    private fun awardStage() { val award = OriginalJumpScoring.complete(stage, stageTicks, score, lives); score = award.score; lives = award.lives }

    override fun render(p: Painter) = renderWorld(p, SourcePixels)

    /**
     * With width 1080 and height 1920, s is 3; the sky spans 360 by 640 units and the column's x
     * offset is (1080-1080)/2 = 0.
     */
    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        // The 360×360 sky fills the physical drawing bounds, while the gameplay column
        // remains centered in that same sky.
        val s = min(width, height) / SourcePixels
        p.push(0f, 0f, s)
        OriginalJumpBackground.draw(p, stage, backgroundPhase, camera, width / s, height / s)
        p.pop()
        p.push((width - SourcePixels * s) / 2f, 0f, s)
        p.clipRect(0f, 0f, SourcePixels, height / s)
        renderWorld(p, height / s, background = false)
        p.pop()
    }

    private fun renderWorld(p: Painter, height: Float, background: Boolean = true) {
        if (background) OriginalJumpBackground.draw(p, stage, backgroundPhase, camera, SourcePixels, height)
        // World y grows upward, so the screen y is base - y + camera, with the camera centered at
        // mid-height.
        val base = height * 0.5f
        platforms.forEach { p0 ->
            val yy = base - p0.y + camera
            // Rows are skipped unless their top lies between one tile above the view and its
            // bottom.
            if (yy in -Pixels12..height) {
                val pixelName = when (p0.type) { 1 -> "classic-belt"; 2 -> "classic-cloud"; 3 -> "classic-ice"; else -> "classic-platform" }
                if (p0.type == 1) {
                    p.push(p0.x, yy, 1f); p.clipRect(0f, 0f, p0.width, Pixels12)
                    val count = ceil(p0.width / Pixels12).toInt()
                    // One extra tile at each edge keeps the scrolling conveyor from exposing background.
                    repeat(count + 2) { p.image(pixelName, -Pixels12 + it * Pixels12 + p0.scroll, 0f, Pixels12, Pixels12) }
                    p.pop()
                } else repeat(ceil(p0.width / Pixels12).toInt()) { col -> p.image(pixelName, p0.x + col * Pixels12, yy, minOf(Pixels12, p0.width - col * Pixels12), Pixels12) }
            }
        }
        pickups.filter { !it.taken }.forEach { pk ->
            val yy = base - pk.y + camera
            if (yy in -24f..height + 24f) sprite(p, when (pk.type) { 1 -> "redfish"; 2 -> "jellyfish"; else -> "starfish" }, pk.x, yy, 24f)
        }
        val goalScreenY = base - goalY + camera
        if (goalScreenY in -24f..height + 24f) sprite(p, "zapfish", 180f, goalScreenY, 24f)
        OriginalJumpWorldRender.drawHazard(p, ink, camera, SourcePixels, height)
        OriginalJumpRender.draw(p, x, base - y + camera, spriteFrame, chargeFrames, presentation.playerTicks,
            if (pendingDeath) 1 else if (pendingClear) 2 else 0, powerFrames)
        val lines = when (presentation.state) {
            1 -> listOf("MISS!")
            2 -> listOf("GOAL!", "STAGE BONUS ${OriginalJumpScoring.stageAward(stage).toString().padStart(4)}", "TIME  BONUS ${OriginalJumpScoring.timeBonus(stage, stageTicks).toString().padStart(4)}")
            3 -> OriginalJumpContinue.lines(stage)
            4 -> listOf("CONGRATULATIONS!")
            else -> emptyList()
        }
        // The panel is 405 wide, starting 22.5 left of the column, and 180 tall around base.
        if (lines.isNotEmpty()) p.rect(-22.5f, base - 90f, SourcePixels * 1.125f, 180f, 0xFF000000.toInt())
        lines.forEachIndexed { line, text ->
            val scale = 12f
            // Lines are spaced 37.5 apart around base, so three lines sit at offsets -37.5, 0 and
            // 37.5.
            val y0 = base + (line - (lines.size - 1) * 0.5f) * 37.5f - scale * 0.5f
            val x0 = 180f - text.length * scale * 0.5f
            text.forEachIndexed { i, c ->
                val code = (c.code - 32).coerceIn(0, 63)
                p.imageRegion("classic-font", x0 + i * scale, y0, scale, scale, (code % 16) * 10f, (code / 16) * 10f, 8f, 8f)
            }
        }
    }

    companion object {
        /**
         * Used as the right limit for sliding platforms, minus their width.
         */
        const val SourceRight = 348
        const val SourcePixels = 360f
        const val SourceRadius = 18f
        const val Pixels12 = 12f
        const val SourceJumpHeight = 480f
        const val SourceChargeFrames = 60f
    }
}
