/*
 * Simulates one racer's velocity and facing per tick. Steering rotates the unit facing, then
 * velocity is split into a forward part and a lateral part, each with its own thrust and friction.
 * Stored drift charge can be released as a burst, and speed is capped last. The stored y axis is
 * opposite to the one callers use, so setSourceVelocity and wallContactDisplacement negate y on
 * the way in.
 */
package com.dalmefen.retrogames

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class OriginalRacerMotion {
    var vx = 0f
        private set
    var vy = 0f
        private set
    var facingX = 0f
        private set
    var facingY = -1f
        private set
    var charge = 0
        private set
    var spriteFrame = 0
        private set

    val speed: Float
        get() = OriginalRacerMath.length(vx, vy)
    val heading: Float
        get() = atan2(facingY.toDouble(), facingX.toDouble()).toFloat()

    fun reset(angle: Float) {
        vx = 0f
        vy = 0f
        // Facing comes from the platform cos and sin, not from the OriginalRacerMath helpers.
        facingX = cos(angle.toDouble()).toFloat()
        facingY = sin(angle.toDouble()).toFloat()
        charge = 0
        spriteFrame = 0
    }

    fun resetSourceGrid() {
        vx = 0f
        vy = 0f
        facingX = 0f
        facingY = -1f
        charge = 0
        spriteFrame = 0
    }

    fun tick(turn: Float, accelerate: Boolean, drift: Boolean, item: Int, eaten: Int, rivalSpeedFactor: Float? = null, controlsEnabled: Boolean = true) {
        // Item 1 forces acceleration even without input, but only while controls are enabled.
        val canAccelerate = controlsEnabled && (accelerate || item == 1)
        val sizeBonus = eaten * 0.08f
        val boostBonus = if (item == 1) 0.2f else 0f
        val fixedTopSpeed = rivalSpeedFactor?.times(10f)
        // Rivals get a fixed cap of 10 times their factor. Other racers get 10 scaled by at most
        // 1.8: for example, 5 eaten with item 1 adds 0.4+0.2 and gives a cap of 16.
        val topSpeed = fixedTopSpeed ?: (10f * (1f + minOf(boostBonus + sizeBonus, 0.8f)))
        val baseAcceleration = if (drift) 0.04f else 0.12f
        // A rival factor fixes the bonus at 2, so rival acceleration is 0.24. The same bonus is
        // computed again below as the steering argument.
        val accelerationBonus = rivalSpeedFactor?.let { 2f }
            ?: (1f + sizeBonus + when (item) {
                1 -> 0.2f
                2 -> 2f
                else -> 0f
            })
        val acceleration = baseAcceleration * accelerationBonus
        val steering =
            OriginalRacerRules.steeringDegrees(
                speed,
                topSpeed,
                rivalSpeedFactor?.let { 2f }
                    ?: (1f + eaten * 0.08f + when (item) {
                        1 -> 0.2f
                        2 -> 2f
                        else -> 0f
                    }),
                drift,
                canAccelerate,
            )
        // Steering is given in degrees; converted to radians before rotating.
        val nextHeading = OriginalRacerMath.rotatedFacing(facingX, facingY, turn * steering * 0.017453292f)
        facingX = nextHeading.x
        facingY = nextHeading.y

        // Projects velocity onto the new unit facing. The forward part plus the lateral part
        // rebuilds the velocity exactly.
        val alongSpeed = vx * facingX + vy * facingY
        val forwardX = facingX * alongSpeed
        val forwardY = facingY * alongSpeed
        val lateralX = vx - forwardX
        val lateralY = vy - forwardY
        var thrustX = forwardX
        var thrustY = forwardY
        if (canAccelerate) {
            thrustX += facingX * acceleration
            thrustY += facingY * acceleration
        }
        val thrustSpeed = OriginalRacerMath.length(thrustX, thrustY)
        val lateralSpeed = OriginalRacerMath.length(lateralX, lateralY)
        // Release: impulse is charge/20. Speed becomes the larger of speed*impulse and the forward
        // thrust speed, and the lateral part is scaled by 1-impulse. For example, charge 10 keeps
        // half the lateral drift.
        if (!drift && canAccelerate && charge > 0) {
            val impulse = charge / 20f
            val desiredSpeed = maxOf(speed * impulse, if (thrustX * facingX + thrustY * facingY > 0f) thrustSpeed else 0f)
            vx = facingX * desiredSpeed + lateralX * (1f - impulse)
            vy = facingY * desiredSpeed + lateralY * (1f - impulse)
            charge = 0
        } else {
            // Friction subtracts a fixed amount from each part's magnitude, clamped at zero.
            // Without drift, a lateral speed of 2 becomes 1.5, and parts under 0.001 are zeroed.
            val thrustFriction = if (canAccelerate) 0f else if (drift) 0.02f else 0.1f
            val sideFriction = if (drift) 0.02f else 0.5f
            val thrustScale = if (thrustSpeed > 0.001f) {
                maxOf(thrustSpeed - thrustFriction, 0f) / thrustSpeed
            } else {
                0f
            }
            val lateralScale = if (lateralSpeed > 0.001f) {
                maxOf(lateralSpeed - sideFriction, 0f) / lateralSpeed
            } else {
                0f
            }
            vx = thrustX * thrustScale + lateralX * lateralScale
            vy = thrustY * thrustScale + lateralY * lateralScale
        }
        val currentSpeed = speed
        // The cap rescales the whole vector, so its direction is kept.
        if (currentSpeed > topSpeed) {
            vx *= topSpeed / currentSpeed
            vy *= topSpeed / currentSpeed
        }
        // Charge updates after the release branch, so a released charge counts again from 0.
        charge = OriginalRacerRules.driftCharge(charge, drift)
        spriteFrame = OriginalRacerRules.spriteFrame(charge, spriteFrame)
    }

    /*
     * Reflects the velocity off a wall with the given push direction: the
     * normal part is reversed and damped, the tangent part slowed. The y axis
     * is negated while working, then restored.
     */
    fun wallContactDisplacement(dx: Float, dy: Float) {
        val normalZ = -dy
        val velocityZ = -vy
        val normalSquaredLength = OriginalRacerMath.squared(dx, normalZ)
        // A zero push leaves velocity unchanged.
        if (normalSquaredLength <= 0f) {
            return
        }
        val scale = OriginalRacerMath.inverseLength(normalSquaredLength)
        val normalX = dx * scale
        val normalY = normalZ * scale
        val inwardSpeed = vx * normalX + velocityZ * normalY
        val inwardX = normalX * inwardSpeed
        val inwardY = normalY * inwardSpeed
        val outwardX = inwardX * -0.7f
        val outwardY = inwardY * -0.7f
        val tangentX = (vx - inwardX) * 0.9f
        val tangentY = (velocityZ - inwardY) * 0.9f
        val floorX: Float
        val floorZ: Float
        // The bounce along the push direction is at least 2. An inward speed of -5 reflects to 3.5
        // and is kept, while -1 reflects to 0.7 and is replaced by 2 along the normal.
        if (OriginalRacerMath.length(outwardX, outwardY) < 2f) {
            floorX = normalX * 2f
            floorZ = normalY * 2f
        } else {
            floorX = outwardX
            floorZ = outwardY
        }
        vx = floorX + tangentX
        vy = -(floorZ + tangentY)
    }

    fun slow(factor: Float) {
        vx *= factor
        vy *= factor
    }

    fun setSourceVelocity(velocity: RacerVector) {
        vx = velocity.x
        // Takes velocity in the caller's axis and flips y into the stored one.
        vy = -velocity.y
    }

    fun jetStart() {
        // Sets speed to 10 along the facing. The next tick's cap cuts it back if the top speed is
        // lower.
        vx = facingX * 10f
        vy = facingY * 10f
    }

}
