/*
 * Resolves what happens when an attacked ball or an active fragment touches an enemy, changing
 * both objects and returning a BallTargetContact, or null when nothing applies. contact handles
 * ball hits; a SUNFISH hit activates that enemy's fragments, and fragmentContact then lets those
 * fragments kill kind 0 and 1 enemies they overlap.
 */
package com.dalmefen.retrogames

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

internal object OriginalBallInteractions {
    fun contact(target: OriginalBallEnemy, ball: OriginalBallBody, targets: List<OriginalBallEnemy>): BallTargetContact? {
        if (!target.active || ball.state == 3 || !ball.attacked || target.kind == OriginalBallRules.FRAGMENT) return null
        // A hit needs strict circle overlap, so touching exactly at the sum of radii does not
        // count.
        if (hypot(ball.x - target.x, ball.y - target.y) >= ball.radius + OriginalBallRules.enemyRadius(target.kind)) return null
        when (target.kind) {
            // A kind 0 ball dies on an urchin, entering state 3 for 60 ticks. Other balls kill it
            // and scale their velocity: kind 1 bounces back, so vx 10 becomes -1; the rest halve
            // it to 5.
            OriginalBallRules.URCHIN -> if (ball.kind == 0) {
                ball.state = 3
                ball.deathTicks = 60
                return BallTargetContact(0, 208, true)
            } else {
                target.die()
                val factor = if (ball.kind == 1) -0.1f else 0.5f
                ball.vx *= factor; ball.vy *= factor
            }
            OriginalBallRules.SUNFISH -> {
                target.active = false
                val length = hypot(ball.vx, ball.vy)
                // A stationary ball falls back to the direction (1, 0) so the fragment spread is
                // still defined.
                val nx = if (length == 0f) 1f else ball.vx / length
                val ny = if (length == 0f) 0f else ball.vy / length
                // Scatter this target's fragments around the ball's direction of travel
                targets.filter { it.kind == OriginalBallRules.FRAGMENT && it.parent == target.id }.forEachIndexed { index, fragment ->
                    val angle = (45f - index * 30f) * (kotlin.math.PI.toFloat() / 180f)
                    fragment.x = target.x; fragment.y = target.y; fragment.active = true
                    // Index 0 goes 45° to the left of travel, then each fragment 30° further
                    // clockwise (15°, -15°…), all at speed 8.
                    fragment.vx = (nx * cos(angle) - ny * sin(angle)) * 8f
                    fragment.vy = (nx * sin(angle) + ny * cos(angle)) * 8f
                }
            }
            else -> {
                target.die()
                return BallTargetContact(OriginalBallRules.points(target.kind))
            }
        }
        // SUNFISH hits and urchins killed by the ball fall through to an empty contact.
        return BallTargetContact()
    }

    fun fragmentContact(target: OriginalBallEnemy, targets: List<OriginalBallEnemy>): BallTargetContact? {
        if (!target.active || target.kind !in 0..1) return null
        // Fragments count within 27 units of the enemy's centre, a strict bound.
        if (targets.none { it.active && it.kind == OriginalBallRules.FRAGMENT && hypot(it.x - target.x, it.y - target.y) < 24f + 3f }) return null
        target.die(); return BallTargetContact(OriginalBallRules.points(target.kind))
    }
}
