/*
 * Pure step rules for a hopping enemy: move applies knockback friction and gravity and returns the
 * new State with the pre-move position, and setLife clamps life and switches mode at zero.
 */
package com.dalmefen.retrogames

import kotlin.math.abs

object RecoveredHoppingEnemy {
    data class State(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val attacked: Boolean = false,
        val mode: Int = 3,
        val visible: Boolean = true,
        val life: Int = 3,
    )

    data class Motion(
        val state: State,
        val oldX: Float,
        val oldY: Float,
    )

    fun move(s: State, finished: Boolean = false, crushPlaying: Boolean = false): Motion {
        var vx = when {
            // After an attack, vx shrinks by 0.12 per call toward zero without crossing it, e.g.
            // 0.3 becomes 0.18, then 0.06, then 0; near-zero speeds are left alone.
            s.attacked && abs(s.vx) > 1.1920929E-7f -> when {
                s.vx < 0f -> (s.vx + .12f).coerceAtMost(0f)
                s.vx > 0f -> (s.vx - .12f).coerceAtLeast(0f)
                else -> s.vx
            }
            else -> s.vx
        }
        /**
         * Gravity of 0.65 per call applies only once attacked.
         */
        val vy = if (s.attacked) s.vy - .65f else s.vy
        val pose = s.copy(vx = vx, vy = vy, mode = if (finished) 0 else s.mode, visible = if (finished) false else s.visible)
        /**
         * While crush plays, velocity and mode still update but position is held.
         */
        if (crushPlaying) return Motion(pose, s.x, s.y)
        return Motion(pose.copy(x = s.x + vx, y = s.y + vy), s.x, s.y)
    }

    fun setLife(s: State, amount: Int): State {
        val life = amount.coerceIn(0, 3)
        // amount -5 gives life 0, which sets mode 2 and forces visible.
        return s.copy(life = life, mode = if (life < 1) 2 else s.mode, visible = if (life < 1) true else s.visible)
    }
}
