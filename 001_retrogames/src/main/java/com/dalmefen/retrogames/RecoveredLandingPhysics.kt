/*
 * Holds circle-versus-rectangle physics for the player body. flight integrates thrust, gravity,
 * drag and rotation for one step. overlaps, contact and terrain test or resolve a circle of RADIUS
 * against axis-aligned rectangles, each given by its centre and size. Body and Rect are immutable,
 * so every step returns a new Body built with copy. terrain feeds each rectangle to Contacts.wall
 * and then calls finish, so position is corrected once per wall while velocity is reflected at
 * most once per call.
 */
package com.dalmefen.retrogames

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object RecoveredLandingPhysics {
    const val RADIUS = 37.5f
    /**
     * Divides the jet torque before it is added to omega.
     */
    val INERTIA = Float.fromBits(0x43D2F001)
    val TWO_PI = (PI * 2.0).toFloat()

    /**
     * While counter is positive, flight uses the lightest angular drag; each step lowers counter
     * by one, stopping at zero.
     */
    data class Body(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val angle: Float,
        val omega: Float,
        val counter: Int = 0,
    )

    data class Rect(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    )

    // Pushes the body out of every overlapping wall, then reflects its velocity once along the averaged normal.
    class Contacts(var body: Body) {
        // These fields sum the unit normals of all walls touched, and finish averages their
        // direction.
        private var sumX = 0f
        private var sumY = 0f
        private var contacts = 0

        fun wall(rect: Rect) {
            val x = body.x
            val y = body.y
            // Clamping the centre into the rectangle gives its closest point, so dx and dy point
            // from the wall toward the centre.
            val dx = x - x.coerceIn(rect.x - rect.width * 0.5f, rect.x + rect.width * 0.5f)
            val dy = y - y.coerceIn(rect.y - rect.height * 0.5f, rect.y + rect.height * 0.5f)
            val length = sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
            // A centre inside the rectangle gives length 0 and is skipped, as is any wall at least
            // RADIUS away.
            if (length <= 0f || length >= RADIUS) return
            val reciprocal = if (length <= 9.094947e-14f) 0f else 1f / length
            val nx = dx * reciprocal
            val ny = dy * reciprocal
            val depth = RADIUS - length
            body = body.copy(x = x + nx * depth, y = y + ny * depth)
            sumX += nx
            sumY += ny
            contacts++
        }

        // Reflects only when moving into the combined normal: with normal (0,1) and a normal speed
        // of -3, iy is -3 and vy gains 6.
        fun finish(): Body {
            var nextVx = body.vx
            var nextVy = body.vy
            if (contacts > 0) {
                val length = sqrt(RecoveredRaidersMath.fused(sumX, sumX, sumY * sumY))
                val reciprocal = if (length <= 9.094947e-14f) 0f else 1f / length
                val nx = sumX * reciprocal
                val ny = sumY * reciprocal
                val normalSpeed = RecoveredRaidersMath.fused(nextVx, nx, ny * nextVy)
                if (normalSpeed < 0f) {
                    val ix = nx * normalSpeed
                    val iy = ny * normalSpeed
                    nextVx -= ix + ix
                    nextVy -= iy + iy
                }
            }
            return body.copy(vx = nextVx, vy = nextVy)
        }
    }

    /**
     * The sine and cosine default to the body's angle, but a caller may pass precomputed values.
     */
    fun flight(
        body: Body,
        left: Boolean,
        right: Boolean,
        delta: Float = 1f,
        sine: Float = sin(body.angle),
        cosine: Float = cos(body.angle),
    ): Body {
        var vx = body.vx
        var vy = body.vy
        var omega = body.omega
        val fx = RecoveredRaidersMath.fused(cosine, 0f, sine * -2.5f)
        val fy = RecoveredRaidersMath.fused(sine, 0f, cosine * 2.5f)

        // Applies thrust from a jet at the given side of the body, adding linear and angular velocity.
        fun jet(direction: Float) {
            val leverX = RecoveredRaidersMath.fused(direction * cosine, RADIUS, sine * -0.0f)
            val leverY = RecoveredRaidersMath.fused(direction * sine, RADIUS, cosine * 0.0f)
            vx = RecoveredRaidersMath.fused(fx * 0.02f, delta, vx)
            vy = RecoveredRaidersMath.fused(fy * 0.02f, delta, vy)
            val torque = RecoveredRaidersMath.fused(leverX, fy, -(leverY * fx))
            omega = RecoveredRaidersMath.fused(torque / INERTIA * 0.01f, delta, omega)
        }

        // The left jet uses +1 and the right jet -1, which puts the lever on opposite sides and
        // gives opposite torque; both may fire in one step.
        if (left) jet(1f)
        if (right) jet(-1f)
        // Gravity comes after thrust, and drag comes after the position update, so this step's
        // movement uses the undamped velocity.
        vy += delta * -0.035f
        val x = body.x + vx * delta
        val y = body.y + vy * delta
        val drag = RecoveredRaidersMath.fused(delta, -0.01f, 1f)
        vx *= drag
        vy *= drag
        // Spin is damped least while counter is positive, most with no jet firing, and moderately
        // while thrusting.
        val angularDrag = if (body.counter > 0) -0.014f else if (!left && !right) -0.05f else -0.02f
        omega *= RecoveredRaidersMath.fused(angularDrag, delta, 1f)
        // Kotlin's % keeps the sign of the dividend, so the angle stays within (-TWO_PI, TWO_PI)
        // rather than [0, TWO_PI).
        val angle = RecoveredRaidersMath.fused(omega, delta, body.angle) % TWO_PI
        // The counter counts down to zero: 3 becomes 2, and 0 stays 0.
        return Body(x, y, vx, vy, angle, omega, body.counter.coerceAtLeast(1) - 1)
    }

    /**
     * The test is inclusive at exactly RADIUS, and it is also true when the centre lies inside the
     * rectangle.
     */
    fun overlaps(body: Body, rect: Rect): Boolean {
        val dx = body.x - body.x.coerceIn(rect.x - rect.width * 0.5f, rect.x + rect.width * 0.5f)
        val dy = body.y - body.y.coerceIn(rect.y - rect.height * 0.5f, rect.y + rect.height * 0.5f)
        return RecoveredRaidersMath.fused(dx, dx, dy * dy) <= RADIUS * RADIUS
    }

    /**
     * Resolves a single rectangle; when the body is already moving away, only its position is
     * corrected and its velocity is kept.
     */
    fun contact(body: Body, rect: Rect, soft: Boolean): Body {
        val dx = body.x - body.x.coerceIn(rect.x - rect.width * 0.5f, rect.x + rect.width * 0.5f)
        val dy = body.y - body.y.coerceIn(rect.y - rect.height * 0.5f, rect.y + rect.height * 0.5f)
        val length = sqrt(RecoveredRaidersMath.fused(dx, dx, dy * dy))
        if (length <= 0f || length >= RADIUS) return body
        val reciprocal = if (length <= 9.094947e-14f) 0f else 1f / length
        val nx = dx * reciprocal
        val ny = dy * reciprocal
        val depth = RADIUS - length
        val x = body.x + nx * depth
        val y = body.y + ny * depth
        val normalSpeed = RecoveredRaidersMath.fused(body.vx, nx, ny * body.vy)
        if (normalSpeed >= 0f) return body.copy(x = x, y = y)
        val ix = nx * normalSpeed
        val iy = ny * normalSpeed
        var vx = body.vx - (ix + ix)
        var vy = body.vy - (iy + iy)
        var omega = body.omega
        // A soft contact also damps the result: vx by 0.9 and vy by 0.6 once the pushed centre is
        // right of the left edge, and spin by 0.9 in every case.
        if (soft) {
            if (rect.x - rect.width * 0.5f < x) {
                vx *= 0.9f
                vy *= 0.6f
            }
            // Tiny leftover speeds are zeroed so that a resting body does not creep.
            if (abs(vx) <= 1.1920929e-7f) vx = 0f
            if (abs(vy) <= 1.1920929e-7f) vy = 0f
            omega *= 0.9f
        }
        return body.copy(x = x, y = y, vx = vx, vy = vy, omega = omega)
    }

    /**
     * Rectangle order matters, since each wall tests the body after the pushes from earlier walls.
     */
    fun terrain(body: Body, rectangles: List<Rect>): Body {
        val scene = Contacts(body)
        for (rect in rectangles) scene.wall(rect)
        return scene.finish()
    }
}
