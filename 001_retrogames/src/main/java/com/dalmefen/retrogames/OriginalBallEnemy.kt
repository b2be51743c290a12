/*
 * Holds one enemy's position and motion in three modes. move patrols back and forth between the
 * start and end points at a fixed speed. moveFragment drifts with friction and bounces off a left
 * and a lower limit. die and moveDying play a falling, spinning exit that ends once the enemy
 * leaves a 1000-unit box.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

data class OriginalBallEnemy(
    val id: Int,
    val kind: Int,
    var x: Float,
    var y: Float,
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val speed: Float,
    val parent: Int = 0,
    var direction: Int = 1,
    var active: Boolean = true,
    var vx: Float = 0f,
    var vy: Float = 0f,
) {
    var dying = false
        private set
    var deathVx = 0f
        private set
    var deathVy = 0f
        private set
    var rotation = 0f
        private set

    fun die() {
        active = false
        dying = true
        deathVx = 5f
        deathVy = 5f
        rotation = 0f
    }

    fun moveDying() {
        if (!dying) return
        deathVy -= .3f
        x += deathVx
        y += deathVy
        rotation -= .2f
        if (abs(x) > 1000f || abs(y) > 1000f) dying = false
    }

    fun move() {
        val dx = endX - startX
        val dy = endY - startY
        val distance = sqrt(dx * dx + dy * dy)
        // A zero-length path would divide by zero, so such an enemy does not move.
        if (distance == 0f) return
        val inverse = 1f / distance
        val sx = dx * inverse * speed * direction
        val sy = dy * inverse * speed * direction
        x += sx
        y += sy
        val target = if (direction == 1) endX else startX
        val targetY = if (direction == 1) endY else startY
        // Looks one step ahead after moving: with speed 3 and 1 unit left, the next step would end
        // 2 units beyond the target, farther away, so the direction flips.
        val afterX = target - (x + sx)
        val afterY = targetY - (y + sy)
        val nowX = target - x
        val nowY = targetY - y
        // Turn around once the next step would no longer get closer to the target.
        if (sqrt(afterX * afterX + afterY * afterY) >= sqrt(nowX * nowX + nowY * nowY)) direction = -direction
    }

    fun moveFragment() {
        // Speed decays by 3% per call, and the limits mirror the velocity, keeping x at 12 or more
        // and y at -191 or more.
        vx *= .97f
        vy *= .97f
        x += vx
        y += vy
        if (x < 12f) {
            x = 12f
            vx = -vx
        }
        if (y < -191f) {
            y = -191f
            vy = -vy
        }
    }
}
