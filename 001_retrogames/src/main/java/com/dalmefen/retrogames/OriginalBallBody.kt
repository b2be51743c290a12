/*
 * Simulates one ball on a court with a net at x in [-3, 3] below y = -140 and a floor at y = -200.
 * Each step applies gravity, resolves net and floor contact, checks for faults and then moves the
 * ball. A fault only sets requestedState to 3 and deathTicks to 60 for the caller to act on; the
 * next step resets requestedState to -1. serve searches random launches for one that serveAccepted
 * allows.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

class OriginalBallBody(val kind: Int) {
    var x = 100f
    var y = 150f
    var previousX = x
    var previousY = y
    var vx = 0f
    var vy = 0f
    var bounces = 0
    var received = false
    var attacked = false
    var frozen = false
    var state = 2
    var requestedState = -1
    var deathTicks = 0
    var bounced = false
    val radius get() = OriginalBallRules.ballRadius(kind)

    fun step() {
        requestedState = -1
        bounced = false
        if (frozen) return
        // Floor contact is judged before this step's gravity and move, so a ball that touches the
        // floor while not rising bounces in this step.
        val beforeFloor = y - radius <= -200f && vy <= 0f
        vy -= .1f
        // The net spans x in [-3, 3] and reaches up to y = -140.
        if (y - radius < -140f) {
            when {
                x + radius > -3f && previousX + radius <= -3f -> {
                    vx *= -.1f
                    vy *= .1f
                    x = -3f - radius
                }
                x - radius < 3f && previousX - radius >= 3f -> {
                    vx *= -.1f
                    vy *= .1f
                    x = 3f + radius
                }
                // Top hit: the ball was above the net top last step and overlaps it now. It
                // rebounds weakly and gets at least 0.5 sideways speed away from the centre, so it
                // cannot rest on the net.
                previousY - radius >= -140f &&
                    x + radius > -3f &&
                    x - radius <= 3f -> {
                    vx *= .1f
                    if (abs(vx) < .5f) vx = if (x <= 0f) -.5f else .5f
                    vy *= -.1f
                    y = -140f + radius
                }
            }
        }
        if (beforeFloor) {
            // Only a hard impact inside the court counts as bounced; for example, vy = -2 becomes
            // 1.2, while vy = -0.3 stops vertical motion.
            bounced = vy < -.5f && x > -640f && x < 640f
            vy = if (vy < -.5f) vy * -.6f else 0f
            vx *= .6f
            y = -200f + radius
            bounces++
        }
        // Out of bounds, returned past the net, landed on the own side or bounced too often.
        if (state == 2 && (
                x < -640f || x > 640f ||
                    received && !attacked && x > 40f ||
                    (beforeFloor && x < 0f) || bounces >= 3
                )
        ) {
            requestedState = 3
            deathTicks = 60
        }
        previousX = x
        previousY = y
        x += vx
        y += vy
    }

    fun serve(random: JumpRandom) {
        vx = -6f
        vy = 1f
        repeat(100) {
            val sx = random.fraction() * 2f - 4f
            val sy = random.fraction() * .5f + 2f
            if (serveAccepted(sx, sy)) {
                vx = sx
                vy = sy
                return
            }
        }
    }

    internal fun serveAccepted(sx: Float, sy: Float): Boolean {
        // A launch is rejected unless, on the way down to net height plus one diameter, it is
        // already left of the net's left face and still lands inside x = -640.
        val crossing = landingX(sy, sx, -140f + radius * 2f) ?: return false
        if (crossing > -3f - radius) return false
        val floor = landingX(sy, sx, -200f) ?: return false
        return floor >= radius * 2f - 640f
    }

    // X position where a ball launched with (sx, sy) falls back to the given height, or null if never.
    private fun landingX(sy: Float, sx: Float, height: Float): Float? {
        // Takes the later root of y + sy*t - 0.05*t^2 = height; a negative discriminant is treated
        // as zero, and x is extrapolated linearly with sx.
        val radicand = sy * sy + (height - y) * 2f * -.1f
        val root = if (radicand > 0f) sqrt(radicand) else 0f
        val delta = (-sy - root) / -.1f
        return if (delta <= 0f) null else x + sx * delta
    }
}
