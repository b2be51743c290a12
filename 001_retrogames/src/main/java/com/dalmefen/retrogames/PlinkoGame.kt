/*
 * Runs an idle Plinko board where coins spawn on a timer, fall peg by peg through a pin lattice
 * and pay into buckets, with the rates and payouts scaled by five purchasable upgrade levels.
 * update turns frame time into fixed 120 Hz ticks. Each tick advances the timers, the gold and
 * green pin cycles, coin spawning and every ball's flight, and arrive and collect resolve a ball
 * that reaches a pin or a bucket. Progress is loaded from PlinkoProgressStore at construction and
 * on return to the foreground. It is saved after purchases and quantity changes, on going to the
 * background, and after every three seconds of active time. Button input arrives through press and
 * release, touch arrives through pointerDown, pointerMove and pointerUp hit-tested against
 * PlinkoArt.Layout, and drawing is handed to PlinkoArt.render.
 */
package com.dalmefen.retrogames

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class PlinkoGame(
    settings: Settings,
    seed: Int,
    storage: Storage = MemoryStorage(),
    now: () -> Long = { 0L },
) : BaseGame(GameId.PLINKO, settings, seed) {
    companion object {
        // Fixed simulation step (120 ticks per second).
        private const val STEP = 1.0 / 120.0
    }

    // One falling coin, animated as a hop from (fromX, fromY) to (toX, toY) over duration seconds.
    // row and lane locate the next pin, bucket stays -1 until the ball passes the last row, and a
    // settled ball lingers for settleRemaining seconds before it is marked dead and removed.
    data class Ball(
        val number: Long,
        var row: Int,
        var lane: Int,
        var value: Double,
        var golden: Boolean = false,
        var fromX: Float = 0f,
        var fromY: Float = 0f,
        var toX: Float = 0f,
        var toY: Float = 0f,
        var age: Float = 0f,
        var duration: Float = .30f,
        var launchVy: Float = 0f,
        var bucket: Int = -1,
        var settled: Boolean = false,
        var settleRemaining: Float = .55f,
        var dead: Boolean = false,
    ) {
        /**
         * Horizontal motion is linear in age/duration, clamped so the ball never overshoots toX.
         * Once settled, the ball sits at its target.
         */
        val x: Float
            get() = if (settled) toX else fromX + (toX - fromX) * (age / duration).coerceIn(0f, 1f)
        val y: Float
            get() {
                // Capping age at duration stops the parabola at the landing time. The 450 factor
                // is half of the 900 px/s² gravity used in travel, so the curve ends at toY.
                val t = age.coerceAtMost(duration)
                return if (settled) toY else fromY + launchVy * t + 450f * t * t
            }
    }

    // A short-lived particle that moves in a straight line at (vx, vy). life counts down in
    // seconds, and the particle is dropped when life reaches zero.
    data class Spark(var x: Float, var y: Float, val vx: Float, val vy: Float, var life: Float, val color: Int)

    // A floating label such as a payout or "3X". It lives for one second and is capped at twelve
    // on screen.
    data class FloatText(
        val x: Float,
        val y: Float,
        val text: String,
        var life: Float,
        val color: Int,
    )

    // Balls, sparks and texts are read by the renderer and changed only during tick and the
    // handlers it calls.
    val board = PlinkoRules.Board()
    val balls = mutableListOf<Ball>()
    val sparks = mutableListOf<Spark>()
    val floatTexts = mutableListOf<FloatText>()

    var cash: Double = 0.0
        private set
    var lifetimeEarned: Double = 0.0
        private set
    // Holds one level per upgrade, indexed by PlinkoRules.Upgrade ordinal. It is replaced as a
    // whole list rather than mutated in place.
    var levels: List<Int> = List(5) { 0 }
        private set
    var buyQuantity: Int = 1
        private set
    var shopOpen: Boolean = false
        private set
    var selected: Int = 0
        private set
    // Stays on screen while noticeTime counts down. say sets both fields together.
    var notice: String = "COINS DROP AUTOMATICALLY"
        private set
    var noticeTime: Float = 3f
        private set
    var pulse: Float = 0f
        private set
    var totalDropped: Long = 0
        private set
    var totalCollected: Long = 0
        private set
    var activeSeconds: Double = 0.0
        private set
    var sessionGrossCoins: Double = 0.0
        private set
    var sessionActiveSeconds: Double = 0.0
        private set
    var offlineAward: Double = 0.0
        private set
    // Records whether the most recent save succeeded. save uses it to show the failure notice only
    // once per run of failures.
    var progressSaved: Boolean = true
        private set

    private val store = PlinkoProgressStore(storage, now)
    // Refreshed on every renderGameplay from the layout size. It lets the store take menu input
    // even while shopOpen is false.
    private var inlineStore: Boolean = false
    // Holds leftover frame time shorter than one STEP, carried into the next update.
    private var accumulator = 0.0
    private var spawnClock = 0.0
    // These clocks count from zero through the active phase (ACTIVE_SECONDS) and then the rest
    // phase. They wrap to begin a new cycle on a freshly chosen pin.
    private var goldClock = 0.0
    private var greenClock = 0.0
    // Index into board.pins, or -1 before the matching upgrade has been bought.
    private var goldPin: Int = -1
    private var greenPin: Int = -1
    // Counts simulation time since the last save. tick saves once it reaches 3 seconds.
    private var saveClock = 0.0
    private var foreground: Boolean = true
    private var soundCooldown = 0f
    private var ballSerial = 0L
    private var menuRepeat = 0f
    // Records the last menu direction (-1, 0, 1), so a held stick can be told apart from a new
    // push.
    private var menuAxis = 0
    // Tracks buttons that are currently down, so holding one fires its action only once until
    // release.
    private val heldActions = mutableSetOf<Action>()

    // Holds the hit region under the finger plus the pointer-down coordinates. It is null when no
    // tap is pending.
    private var contact: Triple<PlinkoArt.Hit, Float, Float>? = null
    // Records whether the shop was open at pointer-down. pointerUp ignores the tap if that state
    // has changed since.
    private var contactShop = false

    // True when either the overlay shop or the inline store is showing. Stick, direction and
    // quantity buttons act only then.
    val usesMenuTouch: Boolean
        get() = shopOpen || inlineStore

    init {
        restore()
        status = "Automatic drops. Open the store to buy upgrades."
    }

    val baseValue: Double
        get() = PlinkoRules.baseValue(level(PlinkoRules.Upgrade.BALL_VALUE))

    val spawnInterval: Double
        get() = PlinkoRules.spawnInterval(level(PlinkoRules.Upgrade.SPAWN_RATE))

    // Gives the seconds left until the next coin spawns, floored at zero.
    val spawnRemaining: Double
        get() = max(0.0, spawnInterval - spawnClock)

    val multipliers: List<Double>
        get() = PlinkoRules.multipliers(level(PlinkoRules.Upgrade.BUCKET_MULTIPLIER))

    // The gold pin is live only while its clock is still inside the active window, and only once
    // the upgrade is owned.
    val goldActive: Boolean
        get() = level(PlinkoRules.Upgrade.GOLD_PIN) > 0 && goldClock < PlinkoRules.ACTIVE_SECONDS

    val greenActive: Boolean
        get() = level(PlinkoRules.Upgrade.GREEN_PIN) > 0 && greenClock < PlinkoRules.ACTIVE_SECONDS

    val goldRemaining: Double
        get() = remaining(PlinkoRules.Upgrade.GOLD_PIN, goldClock)

    val greenRemaining: Double
        get() = remaining(PlinkoRules.Upgrade.GREEN_PIN, greenClock)

    fun level(upgrade: PlinkoRules.Upgrade): Int = levels[upgrade.ordinal]
    fun price(upgrade: PlinkoRules.Upgrade, quantity: Int = buyQuantity): Double =
        PlinkoRules.price(upgrade, level(upgrade), quantity)
    fun maxed(upgrade: PlinkoRules.Upgrade): Boolean = PlinkoRules.maxed(upgrade, level(upgrade))
    // The purchase must be allowed for the current x1 or x10 quantity and fully affordable at that
    // quantity's price.
    fun canBuy(upgrade: PlinkoRules.Upgrade): Boolean =
        PlinkoRules.purchaseAvailable(upgrade, level(upgrade), buyQuantity) && cash >= price(upgrade)

    // Gold is checked first, but choosePin always excludes the other colour's pin, so the two
    // indices differ once both are set.
    fun pinKind(index: Int): PlinkoRules.PinKind = when {
        index == goldPin && goldActive -> PlinkoRules.PinKind.GOLD
        index == greenPin && greenActive -> PlinkoRules.PinKind.GREEN
        else -> PlinkoRules.PinKind.NORMAL
    }

    // During the active phase this returns the time left in that phase. During rest it returns the
    // time until the next activation. Example: with ACTIVE_SECONDS 10 and rest 20, a clock of 12
    // gives 30 − 12 = 18.
    private fun remaining(upgrade: PlinkoRules.Upgrade, clock: Double): Double {
        if (level(upgrade) == 0) return 0.0
        val total = if (clock < PlinkoRules.ACTIVE_SECONDS) PlinkoRules.ACTIVE_SECONDS else PlinkoRules.ACTIVE_SECONDS + PlinkoRules.restSeconds(level(upgrade))
        return max(0.0, total - clock)
    }

    // Picks a random pin other than excluding. With -1 every pin is eligible.
    private fun choosePin(excluding: Int): Int =
        board.pins.indices.filter { it != excluding }.random(random)

    // Loads the stored snapshot into the live fields. Pin positions are not stored, so they are
    // chosen here only for owned upgrades that have none yet.
    private fun restore() {
        val snapshot = store.load()
        cash = snapshot.cash
        lifetimeEarned = snapshot.lifetimeEarned
        levels = snapshot.levels.toList()
        buyQuantity = snapshot.purchaseQuantity
        activeSeconds = snapshot.activeSeconds
        sessionGrossCoins = snapshot.sessionGrossCoins
        sessionActiveSeconds = snapshot.sessionActiveSeconds
        offlineAward = snapshot.offlineAward
        // Gold is chosen before green, so green excludes whatever pin gold just took.
        if (level(PlinkoRules.Upgrade.GOLD_PIN) > 0 && goldPin < 0) goldPin = choosePin(greenPin)
        if (level(PlinkoRules.Upgrade.GREEN_PIN) > 0 && greenPin < 0) greenPin = choosePin(goldPin)
        if (offlineAward > 0.0) {
            say("WELCOME BACK +" + PlinkoArt.format(offlineAward), 5f)
        }
    }

    // Writes the persisted subset of state. Pin positions, clocks and balls in flight are not
    // included, and saveClock restarts either way.
    private fun save() {
        val saved = store.save(
            PlinkoProgressSnapshot(
                cash = cash,
                lifetimeEarned = lifetimeEarned,
                levels = levels.toList(),
                purchaseQuantity = buyQuantity,
                activeSeconds = activeSeconds,
                sessionGrossCoins = sessionGrossCoins,
                sessionActiveSeconds = sessionActiveSeconds,
            )
        )
        // The notice fires only on the transition from saved to failed, so repeated failures every
        // three seconds do not keep replacing the message.
        if (!saved && progressSaved) say("COULD NOT SAVE PROGRESS", 4f)
        progressSaved = saved
        saveClock = 0.0
    }

    // The guard makes repeated calls harmless. cancelInput drops held buttons and pending taps, so
    // no input stays stuck across the pause.
    fun onBackground() {
        if (!foreground) return
        save()
        foreground = false
        cancelInput()
    }

    // restore reloads from the store, which can report an offlineAward and show the welcome-back
    // notice.
    fun onForeground() {
        if (foreground) return
        restore()
        foreground = true
        saveClock = 0.0
        cancelInput()
    }

    private fun say(text: String, seconds: Float = 2f) {
        notice = text
        noticeTime = seconds
        status = text
    }

    // On failure, the message checks reasons in order: maxed, then an x10 purchase that cannot
    // complete, then a lack of coins. On success the cost is deducted, the level rises by
    // buyQuantity and progress is saved immediately.
    fun buy(upgrade: PlinkoRules.Upgrade): Boolean {
        if (!foreground || !canBuy(upgrade)) {
            say(
                when {
                    maxed(upgrade) -> "UPGRADE COMPLETE"
                    buyQuantity == 10 && !PlinkoRules.purchaseAvailable(
                        upgrade, level(upgrade), 10,
                    ) -> "USE X1 FOR FINAL LEVELS"
                    else -> "NOT ENOUGH COINS"
                }
            )
            return false
        }
        val cost = price(upgrade)
        val old = level(upgrade)
        // The floor at zero keeps cash from going negative under rounding.
        cash = max(0.0, cash - cost)
        levels = levels.mapIndexed { index, value ->
            if (index == upgrade.ordinal) value + buyQuantity else value
        }
        // First-time purchase of a pin upgrade starts its cycle at the beginning of the active
        // phase on a new pin.
        if (old == 0 && upgrade == PlinkoRules.Upgrade.GOLD_PIN) {
            goldClock = 0.0
            goldPin = choosePin(greenPin)
            feedback = 808
        }
        if (old == 0 && upgrade == PlinkoRules.Upgrade.GREEN_PIN) {
            greenClock = 0.0
            greenPin = choosePin(goldPin)
        }
        feedback = 816
        say("${upgrade.title} +$buyQuantity")
        save()
        return true
    }

    // Accepts only 1 or 10 and ignores repeats. It saves because purchaseQuantity is part of the
    // snapshot.
    fun setBuyQuantity(quantity: Int) {
        if (quantity !in listOf(1, 10) || buyQuantity == quantity) return
        buyQuantity = quantity
        feedback = 819
        save()
    }

    private fun toggleQuantity() {
        setBuyQuantity(if (buyQuantity == 1) 10 else 1)
    }

    // Runs whole STEP ticks only. Clamping each frame to 0.25 s caps the catch-up at 30 ticks
    // after a stall, and non-finite or non-positive dt is ignored.
    override fun update(dt: Float, input: Input) {
        if (!foreground || !dt.isFinite() || dt <= 0f) return
        accumulator += dt.coerceAtMost(.25f)
        // The 1e-9 slack stops rounding from leaving a tick pending when the accumulator sits a
        // hair below STEP.
        while (accumulator + 1e-9 >= STEP) {
            accumulator -= STEP
            tick(input)
        }
    }

    // Advances one fixed step in this order: timers and effects, menu repeat, pin cycles,
    // spawning, ball flights, then removal of dead balls and the autosave check.
    private fun tick(input: Input) {
        activeSeconds += STEP
        sessionActiveSeconds += STEP
        elapsed += STEP.toFloat()
        saveClock += STEP
        noticeTime = max(0f, noticeTime - STEP.toFloat())
        pulse = max(0f, pulse - STEP.toFloat())
        soundCooldown = max(0f, soundCooldown - STEP.toFloat())
        for (spark in sparks) {
            spark.x += spark.vx * STEP.toFloat()
            spark.y += spark.vy * STEP.toFloat()
            spark.life -= STEP.toFloat()
        }
        sparks.removeAll { it.life <= 0f }
        for (text in floatTexts) text.life -= STEP.toFloat()
        floatTexts.removeAll { it.life <= 0f }

        // Holding the stick past ±0.55 moves the selection at once on a new direction. After a
        // 0.35 s delay it repeats every 0.16 s.
        if (usesMenuTouch) {
            val axis = when {
                input.stickY > .55f -> 1
                input.stickY < -.55f -> -1
                else -> 0
            }
            menuRepeat -= STEP.toFloat()
            if (axis != 0 && (axis != menuAxis || menuRepeat <= 0f)) {
                // Adding 5 before the modulo keeps the index in 0..4 when stepping up from 0.
                selected = (selected + axis + 5) % 5
                menuRepeat = if (axis == menuAxis) .16f else .35f
            }
            menuAxis = axis
        }

        if (level(PlinkoRules.Upgrade.GOLD_PIN) > 0) {
            goldClock += STEP
            val rest = PlinkoRules.ACTIVE_SECONDS + PlinkoRules.restSeconds(level(PlinkoRules.Upgrade.GOLD_PIN))
            // Subtracting rest instead of resetting to zero carries any overshoot into the next
            // cycle.
            if (goldClock + 1e-9 >= rest) {
                goldClock = (goldClock - rest).coerceAtLeast(0.0)
                goldPin = choosePin(greenPin)
                feedback = 808
            }
        }
        if (level(PlinkoRules.Upgrade.GREEN_PIN) > 0) {
            greenClock += STEP
            val rest = PlinkoRules.ACTIVE_SECONDS + PlinkoRules.restSeconds(level(PlinkoRules.Upgrade.GREEN_PIN))
            if (greenClock + 1e-9 >= rest) {
                greenClock = (greenClock - rest).coerceAtLeast(0.0)
                greenPin = choosePin(goldPin)
            }
        }

        spawnClock += STEP
        // A loop rather than an if, so several coins can spawn in one tick when spawnInterval is
        // shorter than STEP. The interval is re-read on each pass.
        while (spawnClock + 1e-9 >= spawnInterval) {
            spawnClock -= spawnInterval
            spawn()
        }

        // Iterates over a copy because arrive can append a split ball to balls. The new ball
        // starts moving on the next tick.
        for (ball in balls.toList()) {
            if (ball.settled) {
                ball.settleRemaining -= STEP.toFloat()
                if (ball.settleRemaining <= 0f) ball.dead = true
                continue
            }
            ball.age += STEP.toFloat()
            // The small epsilon treats float rounding near the end of a hop as arrival, and age is
            // pinned so x and y report the exact target.
            if (ball.age + 1e-6f >= ball.duration) {
                ball.age = ball.duration
                arrive(ball)
            }
        }
        balls.removeAll { it.dead }
        if (saveClock >= 3.0) save()
    }

    // Serial numbers start at 1 and rise for every ball created. The ball begins at rest at (x, y)
    // until travel sets a target.
    private fun newBall(x: Float, y: Float, row: Int, lane: Int, value: Double, golden: Boolean = false): Ball {
        ballSerial += 1
        val ball = Ball(ballSerial, row, lane, value, golden, x, y, x, y)
        balls += ball
        return ball
    }

    private fun spawn() {
        val x = 20f + random.nextFloat() * 320f
        // Maps the spawn x onto one of six even lanes, 0 to 10. Example: x = 100 gives (60/56) ≈
        // 1.07, which rounds to 1, so lane 2. x = 340 gives 5.36, which rounds to 5, so lane 10.
        val lane = (((x - 40f) / 56f).roundToInt()).coerceIn(0, 5) * 2
        val ball = newBall(x, 42f, 0, lane, baseValue)
        totalDropped += 1
        // The first hop starts with zero vertical speed, so a new coin simply falls to its first
        // pin.
        onward(ball, 0, lane, 0f)
    }

    // Ballistic flight time under a constant 900 px/s² fall.
    private fun travel(ball: Ball, x: Float, y: Float, vy: Float) {
        // The current position is read through the x and y getters before the target fields are
        // overwritten, so the new hop starts where the ball is now.
        ball.fromX = ball.x
        ball.fromY = ball.y
        ball.toX = x
        ball.toY = y
        ball.launchVy = vy
        val drop = max(0f, y - ball.fromY)
        // Solves y = vy·t + 450·t² for t. Example: with vy = -55 and no drop, t = (55 + 55)/900 ≈
        // 0.122 s. With vy = 0 and a 45 px drop, t ≈ 284.6/900 ≈ 0.316 s.
        val time = (sqrt(vy * vy + 2f * 900f * drop) - vy) / 900f
        ball.duration = time.coerceAtLeast(.040f)
        ball.age = 0f
    }

    // Sets the ball's next target. Past the last row it picks a random bucket allowed for the lane
    // and lands at y 470. Otherwise it aims 12 px above the pin at (row, lane). The default -55
    // gives each bounce a small upward kick.
    private fun onward(ball: Ball, row: Int, lane: Int, vy: Float = -55f) {
        ball.row = row
        ball.lane = lane
        if (row >= PlinkoRules.ROWS) {
            ball.bucket = PlinkoRules.terminalBuckets(lane).random(random)
            travel(ball, PlinkoRules.bucketX(ball.bucket), 470f, vy)
        } else {
            val pin = board.at(row, lane)
                ?: error("Invalid Plinko lattice row=$row lane=$lane")
            travel(ball, pin.x, pin.y - 12f, vy)
        }
    }

    // A ball at or past ROWS is landing in its bucket. Otherwise it has reached a pin, which
    // sparks and then sends it on, turning it golden or splitting it depending on the pin kind.
    private fun arrive(ball: Ball) {
        if (ball.row >= PlinkoRules.ROWS) {
            collect(ball)
            return
        }
        val index = board.pins.indexOfFirst { it.row == ball.row && it.lane == ball.lane }
        val pin = board.pins[index]
        val kind = pinKind(index)
        burst(pin.x, pin.y, when (kind) {
            PlinkoRules.PinKind.GOLD -> 0xFFBB842F.toInt()
            PlinkoRules.PinKind.GREEN -> 0xFF78B84A.toInt()
            else -> 0xFF548B55.toInt()
        })
        when {
            // The gold bonus applies once per ball. A ball that is already golden only plays the
            // normal pin sound, subject to the cooldown.
            kind == PlinkoRules.PinKind.GOLD && !ball.golden -> {
                ball.golden = true
                floating(pin.x, pin.y, "3X", 0xFFBB842F.toInt())
                feedback = 808
            }
            kind == PlinkoRules.PinKind.GREEN -> Unit
            // The 35 ms cooldown limits pin sounds when many balls strike pins in the same moment.
            soundCooldown <= 0f -> {
                feedback = PlinkoSoundCatalog.pin((pin.row + pin.lane / 2) % 8)
                soundCooldown = .035f
            }
        }
        // A green pin splits the ball's value and sends two balls down opposite branches. The copy
        // inherits golden and goes right (+1), and the original goes left (-1).
        if (kind == PlinkoRules.PinKind.GREEN) {
            ball.value = PlinkoRules.splitValue(ball.value)
            val other = newBall(ball.x, ball.y, ball.row, ball.lane, ball.value, ball.golden)
            onward(other, ball.row + 1, PlinkoRules.branch(ball.lane, 1))
            onward(ball, ball.row + 1, PlinkoRules.branch(ball.lane, -1))
            feedback = 812
            return
        }
        // A normal or gold pin sends the ball down a random branch, left or right with equal
        // chance.
        onward(ball, ball.row + 1, PlinkoRules.branch(ball.lane, if (random.nextBoolean()) -1 else 1))
    }

    private fun collect(ball: Ball) {
        // The settled guard keeps a ball from being paid twice.
        if (ball.settled) return
        // bucket was chosen in onward from terminalBuckets, so it indexes the multiplier list for
        // the current level.
        val multiplier = multipliers[ball.bucket]
        val reward = PlinkoRules.payout(ball.value, multiplier, ball.golden)
        cash = PlinkoRules.add(cash, reward)
        lifetimeEarned = PlinkoRules.add(lifetimeEarned, reward)
        sessionGrossCoins = PlinkoRules.add(sessionGrossCoins, reward)
        totalCollected += 1
        // The ball now stays visible in its bucket for settleRemaining seconds before tick marks
        // it dead.
        ball.settled = true
        ball.toY = 470f
        pulse = .20f
        floating(ball.x, 455f, "+" + PlinkoArt.format(reward), 0xFFBB842F.toInt())
        burst(ball.x, 466f, 0xFFBB842F.toInt())
        feedback = PlinkoSoundCatalog.bucket(multiplier.toInt())
    }

    // Emits four sparks in random directions at 18 to 48 px/s. Each lives 0.25 to 0.45 s.
    private fun burst(x: Float, y: Float, color: Int) {
        repeat(4) {
            val angle = random.nextFloat() * 6.283f
            val speed = 18 + random.nextFloat() * 30
            sparks += Spark(
                x, y, cos(angle) * speed, sin(angle) * speed,
                .25f + random.nextFloat() * .20f, color,
            )
        }
        // Keeps at most 72 sparks by dropping the oldest first.
        while (sparks.size > 72) sparks.removeAt(0)
    }

    private fun floating(x: Float, y: Float, text: String, color: Int) {
        floatTexts += FloatText(x, y, text, 1f, color)
        if (floatTexts.size > 12) floatTexts.removeAt(0)
    }

    // A opens the store when no menu is showing and buys the selected upgrade when one is.
    // Direction and quantity buttons act only while a menu is showing.
    override fun press(action: Action) {
        when (action) {
            Action.A -> {
                // add returns false while A is already held, so a held button does not buy
                // repeatedly.
                if (!heldActions.add(action)) return
                if (usesMenuTouch) buy(PlinkoRules.Upgrade.entries[selected]) else shopOpen = true
            }
            Action.B -> {
                shopOpen = false
                contact = null
            }
            Action.UP, Action.DOWN -> if (usesMenuTouch) {
                val direction = if (action == Action.UP) -1 else 1
                selected = (selected + direction + 5) % 5
                // Primes the stick-repeat state, so a stick held the same way waits the initial
                // 0.35 s instead of moving twice.
                menuAxis = direction
                menuRepeat = .35f
            }
            Action.LEFT -> if (usesMenuTouch) setBuyQuantity(1)
            Action.RIGHT -> if (usesMenuTouch) setBuyQuantity(10)
            Action.X, Action.L, Action.R -> if (usesMenuTouch) {
                if (!heldActions.add(action)) return
                toggleQuantity()
            }
            else -> Unit
        }
    }

    override fun release(action: Action) {
        heldActions -= action
    }

    override fun cancelInput() {
        heldActions.clear()
        contact = null
        menuAxis = 0
        menuRepeat = 0f
    }

    override fun tap(x: Float, y: Float) = Unit

    // Records a pending tap only when the press lands on an interactive region. The action runs on
    // pointerUp.
    fun pointerDown(x: Float, y: Float, width: Float, height: Float) {
        contact = null
        val layout = PlinkoArt.Layout(width, height)
        val hit = layout.hit(x, y, shopOpen)
        if (hit != null) {
            contact = Triple(hit, x, y)
            contactShop = shopOpen
        }
    }

    fun pointerMove(x: Float, y: Float, width: Float, height: Float) {
        val active = contact ?: return
        // Drifting more than 12 px or leaving the original region cancels the tap.
        if (hypot((x - active.second).toDouble(), (y - active.third).toDouble()).toFloat() > 12f ||
            PlinkoArt.Layout(width, height).hit(x, y, shopOpen) != active.first
        ) {
            contact = null
        }
    }

    fun pointerUp(x: Float, y: Float, width: Float, height: Float) {
        val active = contact
        contact = null
        // The tap is dropped if the shop opened or closed between down and up, or if the release
        // lands on a different region.
        if (active == null || contactShop != shopOpen) return
        val hit = PlinkoArt.Layout(width, height).hit(x, y, shopOpen)
        if (hit != active.first) return
        when (active.first) {
            PlinkoArt.Hit.STORE -> shopOpen = true
            PlinkoArt.Hit.CLOSE -> shopOpen = false
            PlinkoArt.Hit.QUANTITY -> toggleQuantity()
            else -> {
                // Upgrade hits are read by their ordinal offset from UPGRADE0, so they must follow
                // UPGRADE0 in the same order as PlinkoRules.Upgrade entries.
                selected = active.first.ordinal - PlinkoArt.Hit.UPGRADE0.ordinal
                buy(PlinkoRules.Upgrade.entries[selected])
            }
        }
    }

    fun pointerCancel() {
        contact = null
    }

    // Uses a fixed 360×640 surface.
    override fun render(p: Painter) {
        renderGameplay(p, 360f, 640f)
    }

    override fun renderGameplay(p: Painter, width: Float, height: Float) {
        // Recomputed every frame, so usesMenuTouch follows the most recently drawn size.
        inlineStore = PlinkoArt.Layout(width, height).inlineStore
        PlinkoArt.render(this, p, width, height)
    }
}
