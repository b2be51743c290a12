/*
 * Snaps positions to a 5-unit grid and draws the robot and obstacle actors with named animation
 * clips. textureNames merges its own actor textures with those of the result, countdown, field and
 * trail presenters. The robot can be drawn either from raw animation state or from an actor's
 * ordered clip clocks.
 */
package com.dalmefen.retrogames

import kotlin.math.floor

/** Draws the mining robot and obstacles from their actor banks. */
object MiningBotPresentation {
    private val robot: RaidersActor get() = RaidersActor.bank("Mining_Robot")
    private val obstacle: RaidersActor get() = RaidersActor.bank("Mining_Obstacle")

    val textureNames = RecoveredRaidersResult.textureNames +
        OriginalRaidersCountdown.textureNames +
        MiningFieldPresentation.textureNames +
        listOf(MiningTrailPresentation.textureName) +
        robot.textureNames + obstacle.textureNames

    internal fun render(
        p: Painter,
        width: Float,
        height: Float,
        nativeX: Float,
        nativeY: Float,
        animation: RecoveredMiningAnimation,
        boosting: Boolean,
    ) {
        // Snap positions to the 5-unit display grid.
        val x = floor((nativeX + 640f) / 5f) * 5f - 640f
        // Floor rounds toward negative infinity: nativeY 7 gives floor(487 / 5) = 97, so 485 - 480
        // = 5, and nativeY -3 gives 95, so 475 - 480 = -5.
        val y = floor((nativeY + 480f) / 5f) * 5f - 480f
        robot.render(p, width, height, x, y,
            RaidersActor.Clip("Damage", 30f),
            RaidersActor.Clip("Muteki", 120f),
            RaidersActor.Clip(if (boosting) "MoveLoop" else "MoveLoopNoAccel", if (boosting) animation.drill.frame else animation.coast.frame),
            RaidersActor.Clip("EffectLoop", animation.debris.frame),
            RaidersActor.Clip("TypeEffect", animation.effectType),
        )
    }

    /**
     * Draws the same robot actor, but uses the clips the actor lists as active, in its own order.
     */
    internal fun render(p: Painter, width: Float, height: Float, actor: RecoveredMiningActor) {
        val x = floor((actor.motion.x + 640f) / 5f) * 5f - 640f
        val y = floor((actor.motion.y + 480f) / 5f) * 5f - 480f
        robot.render(p, width, height, x, y, *robotClips(actor))
    }

    /**
     * Each activeOrder value indexes both the name list and the actor's clocks, so it must be
     * between 0 and 9.
     */
    internal fun robotClips(actor: RecoveredMiningActor): Array<RaidersActor.Clip> {
        val names = listOf("Damage", "Muteki", "Gold", "MoveLoop", "MoveLoopNoAccel",
            "GoldMoveLoop", "EffectLoop", "TypeEffect", "GoldEndLoop", "TypeDamageSide")
        return actor.activeOrder.map { RaidersActor.Clip(names[it], actor.clocks[it].displayFrame) }.toTypedArray()
    }

    internal fun renderObject(p: Painter, width: Float, height: Float, obj: RecoveredMiningObjects.Obstacle) {
        // Hidden obstacles draw nothing.
        if (!obj.visible) return
        val x = floor((obj.x + 640f) / 5f) * 5f - 640f
        val y = floor((obj.y + 480f) / 5f) * 5f - 480f
        // Kind 0 uses rockKind shifted up by 2, and other kinds shift down by 1; for example, kind
        // 0 with rockKind 1 gives type 3, and kind 2 gives type 1.
        val type = if (obj.kind == 0) obj.rockKind + 2f else obj.kind - 1f
        obstacle.render(p, width, height, x, y,
            RaidersActor.Clip("Type", type),
            RaidersActor.Clip("CrashRock", obj.crash.displayFrame),
            RaidersActor.Clip("Loop", obj.loop.displayFrame),
        )
    }
}
