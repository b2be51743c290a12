/*
 * Runs a thirty-stage ball campaign on a fixed 60 Hz step. `update` banks frame time and calls
 * `tick` once per 1/60 s, clearing one-shot presses after each tick. Each tick advances a scene
 * machine (0 serve wait, 1 play, 2 stage clear, 3 campaign end, 4 out-of-balls choice), then the
 * player, the targets and finally the ball. Each of these keeps a tick counter that restarts
 * whenever its state changes. Target contacts add hits toward the stage goal. Drawing maps a
 * 360-unit square court into the centre of the surface.
 */
package com.dalmefen.retrogames

import kotlin.math.hypot

class BallGame(settings: Settings, seed: Int, initialStage: Int = 1) : BaseGame(GameId.BALL, settings, seed), CampaignGame {
    private val worldScale = 0.28125f

    private val sourceRandom = JumpRandom(seed)
    var ball = OriginalBallBody(0)
        private set
    var player = OriginalBallPlayer()
        private set
    /**
     * Leftover time not yet used up by whole 60 Hz ticks.
     */
    private var clock = 0.0
    /**
     * While set, the ball is placed at this target plus the stored offset instead of stepping;
     * only resetBall clears it.
     */
    private var stuckTarget: OriginalBallEnemy? = null
    private var stuckOffsetX = 0f
    private var stuckOffsetY = 0f

    private fun px(value: Float) = 180f + value * worldScale
    private fun py(value: Float) = 132f - (value + 200f) * worldScale
    override var stage = 1
        private set
    var required = 0
        private set
    /**
     * Balls already lost this stage, from 0 to 2; the status shows used + 1 of 3.
     */
    internal var used = 0
    internal var hits = 0
    val targets = mutableListOf<OriginalBallEnemy>()

    internal var sceneState = 0
    internal var sceneTicks = 0
    internal var ballTicks = 0
    internal var playerTicks = 0
    /**
     * Bonuses saved at the moment of clearing, for the clear screen.
     */
    private var clearBonuses = Triple(0, 0, 0)
    private var actionPressed = false
    private var yesPressed = false
    private var noPressed = false
    /**
     * Stage to restart from once the game is over: set by the out-of-balls choice, or 1 after
     * stage 30.
     */
    private var retryStage = 1

    /**
     * While playing, this is the first stage of the current block of five: stage 7 gives
     * ((7-1)/5)*5+1 = 6.
     */
    override val checkpoint: Int get() = if (over) retryStage else ((stage - 1) / 5) * 5 + 1
    /**
     * Only the out-of-balls choice from stage 6 on turns A/R and B/L and taps into yes or no
     * instead of jumps.
     */
    val usesMenuTouch: Boolean get() = sceneState == 4 && stage >= 6 && !over

    init {
        stage = initialStage.coerceIn(1, 30)
        // resetBall copies the previous position from the current ball, so it starts at zero.
        ball.previousX = 0f
        ball.previousY = 0f
        resetStage()
    }

    /**
     * Swaps in a new ball body built from the balls-used count, keeping the old previous position
     * and velocity. It also restarts both tick counters and the player state.
     */
    private fun resetBall() {
        val carry = ball
        stuckTarget = null
        ball = OriginalBallBody(used).apply {
            this.state = 1
            previousX = carry.previousX
            previousY = carry.previousY
            vx = carry.vx
            vy = carry.vy
        }
        ballTicks = 0
        playerTicks = 0
        player.state = 0
    }

    /**
     * Restarts the current stage. The goal comes from the stage - 1 entry, the player starts at y
     * = -176 and the scene returns to the serve wait.
     */
    private fun resetStage() {
        used = 0
        hits = 0
        targets.clear()
        player = OriginalBallPlayer().apply { y = -200f + 24f }
        required = OriginalStages.balls[stage - 1].goal
        targets += OriginalBallRules.layout(stage)
        sceneState = 0
        sceneTicks = 0
        resetBall()
    }

    override fun continueFromCheckpoint() {
        // Reads checkpoint while over is still set, so a finished game resumes from retryStage.
        stage = checkpoint
        score = 0
        over = false
        clock = 0.0
        resetStage()
    }

    override fun press(action: Action) {
        if (usesMenuTouch) {
            if (action == Action.A || action == Action.R) yesPressed = true
            if (action == Action.B || action == Action.L) noPressed = true
        } else if (action == Action.A || action == Action.B) actionPressed = true
    }

    override fun cancelInput() { actionPressed = false; yesPressed = false; noPressed = false }

    override fun tap(x: Float, y: Float) {
        // Upper half of the screen answers yes, lower half answers no.
        if (usesMenuTouch) if (y < 217.5f) yesPressed = true else noPressed = true
    }

    override fun update(dt: Float, input: Input) {
        if (over) return
        elapsed += dt
        clock += dt
        // The 1e-9 margin stops rounding from dropping an exact 1/60 s tick; the loop stops as
        // soon as a tick ends the game.
        while (clock + 1e-9 >= 1 / 60.0 && !over) {
            clock -= 1 / 60.0
            tick(input)
            actionPressed = false
            yesPressed = false
            noPressed = false
        }
    }

    private fun tick(input: Input) {
        // In the choice menu, holding a button also answers, not only a fresh press.
        if (usesMenuTouch) { yesPressed = yesPressed || input.held.contains(Action.A) || input.held.contains(Action.R); noPressed = noPressed || input.held.contains(Action.B) || input.held.contains(Action.L) }
        val sceneBefore = sceneState
        when (sceneState) {
            // Serve after 60 ticks, one second.
            0 -> if (sceneTicks >= 60) {
                ball.serve(sourceRandom); ball.state = 2; ballTicks = 0; sceneState = 1; feedback = 203
            }
            // Acts once the ball is in state 3 and its death countdown is at zero. It clears the
            // stage if the goal is met, or spends another ball while fewer than two are used, or
            // opens the out-of-balls choice.
            1 -> if (ball.state == 3 && ball.deathTicks == 0) {
                if (hits >= required) { clearBonuses = bonuses(); sceneState = 2; feedback = 209; status = "Stage $stage cleared" }
                else if (used < 2) { used++; targets.filter { it.kind == OriginalBallRules.FRAGMENT }.forEach { it.active = false }; resetBall(); sceneState = 0 }
                else { sceneState = 4; feedback = 210; status = "Out of balls · stage $stage" }
            }
            2 -> if (sceneTicks > 120) {
                // The score uses a fresh bonuses() call and is clamped to 0..99999.
                val bonuses = bonuses(); score = (score + bonuses.first + bonuses.second + bonuses.third).coerceIn(0, 99_999)
                if (stage == 30) { sceneState = 3; feedback = 211; status = "30 stages cleared" } else { stage++; resetStage() }
            }
            3 -> if (sceneTicks > 120) { over = true; retryStage = 1 }
            // The scene waits while this returns null; a result sets the retry stage, ends the
            // game and plays its sound unless the sound is zero.
            4 -> OriginalBallPresentation.gameOverChoice(stage, sceneTicks, yesPressed, noPressed)?.let { choice ->
                retryStage = choice.checkpoint; over = true; if (choice.sound != 0) feedback = choice.sound
            }
        }
        // Counts ticks spent in the current scene; any scene change restarts the count at 0.
        if (sceneState == sceneBefore) sceneTicks++ else sceneTicks = 0

        val playerBefore = player.state
        if (player.state == 3) {
            // Wait eight ticks before the attack.
            if (playerTicks >= 8) { player.attack(ball, input.x, input.y); feedback = 201 }
        } else {
            // Jump while A is held or an action was pressed this tick.
            val jump = input.held.contains(Action.A) || actionPressed
            // State 3 is handled above, so the ball is passed here only in states 1 and 2.
            val playerBall = if (player.state in 1..3) ball else null
            player.step(input.x, jump, playerBall)
            if (player.jumped) feedback = 205
            when (player.state) {
                0 -> if (player.receive(ball)) feedback = 207
                1 -> if (playerTicks >= 10) player.state = 2
                2 -> when {
                    // A dead ball, or a ball past x = 0, ends this window.
                    ball.state == 3 || ball.x > 0f -> player.state = 4
                    // An airborne press within 24 + radius of the ball's centre attacks; a radius
                    // of 8 gives a reach of 32.
                    !player.grounded && actionPressed && hypot((player.x - ball.x).toDouble(), (player.y - ball.y).toDouble()).toFloat() < 24f + ball.radius -> {
                        ball.attacked = true; ball.frozen = true; player.state = 3; feedback = 202
                    }
                }
            }
        }
        if (player.state == playerBefore) playerTicks++ else playerTicks = 0

        // Dying targets only animate. Active targets move, then test ball contact and otherwise
        // fragment contact with other targets.
        targets.forEach { target ->
            if (target.dying) target.moveDying()
            else if (target.active) {
                if (target.kind == OriginalBallRules.FRAGMENT) target.moveFragment() else target.move()
                val ballBefore = ball.state
                val contact = OriginalBallInteractions.contact(target, ball, targets) ?: OriginalBallInteractions.fragmentContact(target, targets)
                if (contact != null) {
                    if (contact.stuck) {
                        // The ball sticks to the target and follows it.
                        stuckTarget = target
                        stuckOffsetX = ball.x - target.x
                        stuckOffsetY = ball.y - target.y
                    }
                    hits += contact.points
                    feedback = contact.sound
                }
                // A contact that changed the ball state restarts ballTicks.
                if (ball.state != ballBefore) ballTicks = 0
            }
        }

        val ballBefore = ball.state
        when (ball.state) {
            2, 3 -> {
                val parent = stuckTarget
                if (parent != null) {
                    // A stuck ball follows its target, and only its death countdown runs.
                    ball.x = parent.x + stuckOffsetX
                    ball.y = parent.y + stuckOffsetY
                    if (ball.deathTicks > 0) ball.deathTicks--
                } else {
                    ball.step(); if (ball.bounced) feedback = 204
                    if (ball.requestedState == 3) ball.state = 3
                    else if (ball.state == 3 && ball.deathTicks > 0) ball.deathTicks--
                }
            }
        }
        if (ball.state == ballBefore) ballTicks++ else ballTicks = 0

        // Only serve and play overwrite the status; later scenes keep their own message.
        if (sceneState <= 1) status = "Stage $stage / 30 · $hits / $required · ball ${used + 1}/3"
    }

    /**
     * The third bonus gets 2 - used, the balls left unspent.
     */
    private fun bonuses() = Triple(OriginalBallRules.stageBonus(stage), OriginalBallRules.pointBonus(stage, hits, required), OriginalBallRules.ballBonus(stage, 2 - used))

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        // Fits the court to the shorter side and centres it: 720×1080 gives scale 2 and a y offset
        // of 180.
        val size = minOf(width, height); if (size <= 0f) return
        val scale = size / 360f
        val x = (width - size) / 2f
        val y = (height - size) / 2f
        p.push(x, y, scale)
        // Draw the backdrop over the whole surface, outside the 360×360 court too.
        OriginalBallRender.backdrop(p, stage, -x / scale, -y / scale, width / scale, height / scale)
        // Clip gameplay to the 360×360 viewport.
        p.clipRect(0f, 0f, 360f, 360f)
        render(p)
        p.pop()
    }

    /**
     * Draws back to front: backdrop, court, targets, player, ball, scene overlay, then the labels.
     * Each target is passed as 2 while dying, 1 while active and 0 otherwise.
     */
    override fun render(p: Painter) {
        OriginalBallRender.backdrop(p, stage)
        OriginalBallRender.court(p)
        targets.forEach { target ->
            val state = if (target.dying) 2 else if (target.active) 1 else 0
            OriginalBallRender.target(state, target.kind, target.rotation, target.x, target.y)?.let { OriginalBallRender.draw(p, it) }
        }
        OriginalBallRender.draw(p, OriginalBallRender.player(player.state, player.jumpTicks, playerTicks, player.receiveAngle, player.x, player.y))
        OriginalBallRender.ball(ball.state, used, ball.x, ball.y)?.let { OriginalBallRender.draw(p, it) }
        OriginalBallPresentation.render(p, sceneState, stage, clearBonuses)
        p.text("STAGE $stage", 55f, 77f, 12f, 0xFFF6F2E9.toInt(), true)
        p.text("POINTS  $hits / $required", 240f, 77f, 12f, 0xFFF6F2E9.toInt(), true)
    }
}
