/*
 * Draws the hopping minigame. renderScene is the shared frame: it fills black, draws the
 * background, draws enemy sprites in a 360-unit layout scaled to the output, then runs an actor
 * callback, then draws the HUD on top. render and renderViewport take 360-unit positions.
 * renderNative and renderNativeScene take world or scene objects and use their animation clips
 * when present. textureNames gathers every texture these paths and the text glyphs use.
 */
package com.dalmefen.retrogames

import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

internal object HoppingPresentation {
    /**
     * Each getter calls RaidersActor.bank on every access; nothing is cached here.
     */
    private val robotActor get() = RaidersActor.bank("Trampoline_Robot")
    private val coinActor get() = RaidersActor.bank("Trampoline_RedIkura")
    private val squidActor get() = RaidersActor.bank("Trampoline_Ika")
    private val enemyActor get() = RaidersActor.bank("Trampoline_Sake")
    private val goldActor get() = RaidersActor.bank("Trampoline_GoldIkura")
    private const val glyphs = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-./+!"
    /**
     * Built once when the object initializes. Each glyph texture is keyed by its character code,
     * so 'A' becomes "hopping-glyph-65".
     */
    val textureNames: List<String> = RecoveredRaidersResult.textureNames +
        robotActor.textureNames + squidActor.textureNames + coinActor.textureNames +
        enemyActor.textureNames + goldActor.textureNames +
        OriginalRaidersCountdown.textureNames +
        listOf("raiders-hopping-background", "hopping-bot", "hopping-squid",
            "hopping-fish", "hopping-flyer", "hopping-gem", "hopping-wall-left",
            "hopping-wall-right", "hopping-floor") +
        glyphs.map { "hopping-glyph-${it.code}" }

    fun render(p: Painter, x: Float, y: Float, squidX: Float, squidY: Float, enemies: List<HoppingGame.Enemy>, seconds: Float, score: Int) {
        renderViewport(p, 360f, 360f, x, y, squidX, squidY, enemies, seconds, score)
    }

    /**
     * Maps 360-unit coordinates onto a 1280x960 space centred on zero with y flipped. For example,
     * x=180 gives 0, and y=90 gives 480-240=240.
     */
    fun renderViewport(p: Painter, width: Float, height: Float, x: Float, y: Float, squidX: Float, squidY: Float, enemies: List<HoppingGame.Enemy>, seconds: Float, score: Int) = renderScene(
        p, width, height, enemies, seconds, score
    ) { renderActors(p, width, height, x * 1_280f / 360f - 640f, 480f - y * 960f / 360f, 0f, 0f,
        squidX * 1_280f / 360f - 640f, 480f - squidY * 960f / 360f, 0f) }

    private fun renderScene(
        p: Painter, width: Float, height: Float, enemies: List<HoppingGame.Enemy>,
        seconds: Float, score: Int, frames: Int = (seconds.coerceAtLeast(0f) * 60f + .0001f).toInt(),
        showHud: Boolean = true, actors: () -> Unit
    ) {
        // Enemy positions are in 360-unit space, so a 720-wide output gives sx=2 and doubles both
        // positions and sizes.
        val sx = width / 360f
        val sy = height / 360f
        p.rect(0f, 0f, width, height, 0xff000000.toInt())
        p.image("raiders-hopping-background", 0f, 0f, width, height)
        enemies.forEach { e ->
            val name = if (e.gem) "hopping-gem"
            else if (e.y < 250f) "hopping-flyer" else "hopping-fish"
            val w = if (e.gem) 20.25f else 37.125f
            val h = if (e.gem) 19.125f else if (e.y < 250f) 27f else 29.25f
            // Subtracting half the size centres the sprite on the enemy position. Only non-gem
            // enemies moving right are mirrored.
            sceneImage(p, sx, sy, name, e.x - w / 2, e.y - h / 2, w, h, !e.gem && e.vx > 0f)
        }
        // Actors are drawn after enemies so they appear on top, and the HUD is drawn after both.
        actors()
        if (showHud) OriginalRaidersHud.timeAndScore(p, width, height, seconds, score, frames = frames)
    }

    internal fun renderNative(
        p: Painter, width: Float, height: Float, world: RecoveredHoppingWorld,
        enemies: List<HoppingGame.Enemy>, coins: RecoveredHoppingCoins, frames: Int,
        score: Int, showHud: Boolean = true
    ) {
        // Floors a value onto a 5-unit grid counted from -640. For example, 12 gives
        // floor(652/5)*5-640 = 10, and -637 gives -640.
        fun snapX(v: Float) = floor((v + 640f) / 5f) * 5f - 640f
        fun snapY(v: Float) = floor((v + 480f) / 5f) * 5f - 480f
        renderScene(p, width, height, enemies, frames / 60f, score, frames, showHud) {
            coins.pool.filter { it.active }.forEach {
                coinActor.render(
                    p, width, height, snapX(it.x), snapY(it.y),
                    RaidersActor.Clip("In", it.age.coerceAtMost(5).toFloat())
                )
            }
            val b = world.robot
            val s = world.squid
            val animation = world.animation
            // With an animation, both actors take their clips from it and a gold robot is drawn at
            // 1.4 scale. Without one, the pose is derived from velocities instead.
            if (animation != null) {
                squidActor.renderScaled(
                    p, width, height, snapX(s.x), snapY(s.y), s.scale, s.scale,
                    *animation.squidClips()
                )
                robotActor.renderScaled(
                    p, width, height, snapX(b.x), snapY(b.y),
                    if (b.gold) 1.4f else 1f, if (b.gold) 1.4f else 1f,
                    *animation.robotClips()
                )
            } else {
                renderActors(p, width, height, b.x, b.y, b.vx, b.vy, s.x, s.y, s.vy)
            }
        }
    }

    internal fun renderNativeScene(
        p: Painter, width: Float, height: Float,
        scene: RecoveredHoppingScene, score: Int, showHud: Boolean = true
    ) {
        // No enemies are passed to renderScene here. Scene enemies are drawn through enemyActor
        // inside the callback, and the time shown comes from the frame count.
        renderScene(
            p, width, height, emptyList(), scene.timer.frames / 60f, score,
            scene.timer.frames, showHud
        ) {
            val b = scene.world.robot
            val s = scene.world.squid
            // This path requires an animation; if it is null, checkNotNull throws
            // IllegalStateException.
            val animation = checkNotNull(scene.world.animation)
            val botScale = if (b.gold) 1.4f else 1f
            // Passes the robot's 160x155 extent and its gold or normal scale to obtain the display
            // point.
            val bp = RecoveredRaidersDisplay.position(
                b.x, b.y, 160f, 155f, botScale, botScale
            )
            robotActor.renderScaled(
                p, width, height, bp.first, bp.second,
                botScale, botScale, *animation.robotClips()
            )
            val sp = RecoveredRaidersDisplay.position(s.x, s.y, 120f, 120f, s.scale, s.scale)
            squidActor.renderScaled(
                p, width, height, sp.first, sp.second, s.scale, s.scale,
                *animation.squidClips()
            )
            val g = scene.gold.state
            // The gold item is drawn only while visible, at its clock's current frame of the
            // "Loop" clip.
            if (g.visible) {
                goldActor.render(
                    p, width, height, g.displayX, g.displayY,
                    RaidersActor.Clip("Loop", scene.gold.clock.frame)
                )
            }
            scene.enemies.forEach {
                if (it.visible) {
                    val a = it.state.actor
                    val point = RecoveredRaidersDisplay.position(a.x, a.y, 30f, 40f)
                    enemyActor.render(p, width, height, point.first, point.second, *it.animation.clips())
                }
            }
            scene.coins.pool.filter { it.active }.forEach {
                val point = RecoveredRaidersDisplay.position(it.x, it.y, 30f, 40f)
                coinActor.render(
                    p, width, height, point.first, point.second,
                    RaidersActor.Clip("In", it.clock.frame)
                )
            }
            // Floating text is drawn last among the actors, so only the HUD covers it.
            scene.floatText.render(p, width, height)
        }
    }

    private fun renderActors(
        p: Painter, width: Float, height: Float, x: Float, y: Float,
        vx: Float, vy: Float, sx: Float, sy: Float, svy: Float
    ) {
        fun snapX(v: Float) = floor((v + 640f) / 5f) * 5f - 640f
        fun snapY(v: Float) = floor((v + 480f) / 5f) * 5f - 480f
        // JumpType is 1 whenever the squid is not rising (svy <= 0) and 0 while it rises.
        squidActor.render(
            p, width, height, snapX(sx), snapY(sy),
            RaidersActor.Clip("TypeGold", 0f),
            RaidersActor.Clip("JumpType", if (svy <= 0f) 1f else 0f)
        )
        // Vertical velocity takes precedence, so vx decides only when vy is exactly 0. For
        // example, vx=3 and vy=0 gives "Move", while vx=0 and vy=0 gives "Landing" at frame 6.
        val pose = when {
            vy > 0f -> "JumpUp"
            vy < 0f -> "JumpDown"
            vx == 0f -> "Landing"
            else -> "Move"
        }
        robotActor.render(
            p, width, height, snapX(x), snapY(y),
            RaidersActor.Clip("Damage", 24f),
            RaidersActor.Clip("TypeGold", 0f),
            RaidersActor.Clip("TypeTexture", 0f),
            RaidersActor.Clip(pose, if (pose == "Landing") 6f else 0f)
        )
    }

    fun text(
        p: Painter, text: String, x: Float, y: Float, size: Float,
        centered: Boolean = false, yellow: Boolean = false, red: Boolean = false
    ) {
        // Every glyph is size wide, so centring shifts left by half the total width. For example,
        // "ABC" at size 10 starts at x-15.
        val start = x - if (centered) text.length * size / 2f else 0f
        // Characters outside glyphs, such as spaces, are skipped but still advance the position.
        // The top edge is y-size. red zeroes the third- and second-from-last tint arguments,
        // yellow zeroes only the second-from-last, and red overrides yellow.
        text.uppercase().forEachIndexed { index, c -> if (c in glyphs) p.imageTintedRotated("hopping-glyph-${c.code}", start + index * size, y - size, size, size, 0f, 1f, if (red) 0f else 1f, if (yellow || red) 0f else 1f, 1f) }
    }

    private fun sceneImage(
        p: Painter, sx: Float, sy: Float, name: String,
        x: Float, y: Float, w: Float, h: Float, mirror: Boolean = false
    ) {
        // Both position and size are multiplied by sx and sy, so callers pass 360-unit values.
        if (mirror) p.imageMirrored(name, x * sx, y * sy, w * sx, h * sy)
        else p.image(name, x * sx, y * sy, w * sx, h * sy)
    }
}
