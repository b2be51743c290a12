/*
 * Advances a hopping robot by one frame and returns a new State. Hit-stop can freeze it; otherwise
 * jump buffering, timed high jumps and capped horizontal acceleration set velocity, then position
 * moves and gravity and a ground check adjust vy.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

object RecoveredHoppingRobot {
    data class State(
        val x: Float = -300f,
        val y: Float = -390f,
        val vx: Float = 0f,
        val vy: Float = 0f,
        val highJumpCounter: Int = 0,
        val jumpBuffer: Int = -1,
        val hitStopCounter: Int = -1,
        val gold: Boolean = false,
        val enabled: Boolean = true
    )

    fun update(
        s: State,
        axis: Float,
        heldMask: Int,
        pressed: Boolean,
        onJump: (() -> Unit)? = null,
        onBeforeIntegrate: ((State) -> State)? = null
    ): State {
        var robot = s
        // While hit-stop is active the robot stays frozen; once it runs out, physics resumes this frame.
        var stop = robot.hitStopCounter
        if (stop >= 0) {
            // A counter of 0 becomes 1 and this call freezes; the next call sees 2, clears it to
            // -1 and runs physics.
            if (++stop <= 1) return robot.copy(hitStopCounter = stop)
            stop = -1
        }
        var high = robot.highJumpCounter
        var jb = robot.jumpBuffer
        var vx = robot.vx
        var vy = robot.vy
        fun grounded() = RecoveredHoppingBounds.grounded(RecoveredHoppingBounds.Body(robot.x, robot.y, vx, vy, if (robot.gold) 1.4f else 1f))
        fun jump() {
            vy = if (robot.gold) 20f else 16.5f
            high = 1
            jb = -1
            onJump?.invoke()
        }
        if (robot.enabled) {
            // A press in the air starts the buffer at 0; the jump fires if ground is found within
            // the next four calls, and the fifth call clears it.
            if (jb >= 0) { val t = jb + 1; if (t > 4) jb = -1 else if (grounded()) jump() else jb = t }
            if (pressed) { if (grounded()) jump() else jb = 0 }
            // A jump sets this to 1; it lasts up to 10 frames while either low held bit is set,
            // and meanwhile gravity is cut to 5%.
            if (high > 0) { val t = high + 1; high = if (t > 10 || (heldMask and 3) == 0) 0 else t }
            val top = if (robot.gold) 15f else 11.5f
            val d = when { heldMask and (1 shl 18) != 0 -> -1f; heldMask and (1 shl 19) != 0 -> 1f; else -> axis }
            val target = if (abs(d) > 1.1920929E-7f) abs(d) * top else 0f
            val a = when { target == 0f -> 0f; d < 0 -> -6f; else -> 6f }
            // Above the cap the robot slows by 6 per frame but not below the cap: vx 20 with cap
            // 11.5 goes 20, 14, 11.5.
            vx = if (abs(vx) <= target) (vx + a).coerceIn(-target, target) else (sign(vx) * max(target, abs(vx) - 6f))
        }
        robot = onBeforeIntegrate?.invoke(robot.copy(vx = vx, vy = vy, highJumpCounter = high, jumpBuffer = jb)) ?: s
        val nx = s.x + vx
        val ny = s.y + vy
        var g = if (robot.gold) 1.6f else 1.3f
        if (high > 0) g *= .05f
        vy -= g
        if (RecoveredHoppingBounds.grounded(RecoveredHoppingBounds.Body(nx, ny, vx, vy, if (robot.gold) 1.4f else 1f))) vy = 0f
        return robot.copy(x = nx, y = ny, vx = vx, vy = vy, highJumpCounter = high, jumpBuffer = jb, hitStopCounter = stop)
    }
}
