/*
 * Provides float arithmetic for the racer: a multiply-add rounded once, an inverse square root
 * refined by one Newton step, polynomial sine and cosine, and rotation of a facing vector. length
 * and rotatedFacing rely on inverseLength returning 0 for non-positive input, so a zero vector
 * stays zero instead of dividing by zero.
 */
package com.dalmefen.retrogames

import kotlin.math.abs
import kotlin.math.sqrt

object OriginalRacerMath {
    // Computes a * b + c in double precision and rounds to float once.
    fun fused(a: Float, b: Float, c: Float): Float = (a.toDouble() * b + c).toFloat()

    /**
     * Computes x*x + y*y, with the y term added inside fused's single rounding.
     */
    fun squared(x: Float, y: Float): Float = fused(x, x, y * y)

    fun inverseLength(squared: Float): Float {
        if (squared <= 0f) {
            return 0f
        }
        val estimate = 1.0 / sqrt(squared.toDouble())
        val square = (estimate * estimate).toFloat()
        val halfEstimate = (estimate * 0.5).toFloat()
        // One Newton step r*(3 - r*r*s)/2 on the double estimate. Because r*r and r/2 are rounded
        // to float first, the result can differ slightly from 1/sqrt(s).
        return (3.0 - square.toDouble() * squared).toFloat() * halfEstimate
    }

    fun length(x: Float, y: Float): Float {
        val value = squared(x, y)
        // Computes s times 1/sqrt(s), which is sqrt(s). For example, (3, 4) gives about 5.
        return value * inverseLength(value)
    }

    fun cosine(angle: Float): Float {
        val absolute = abs(angle)
        // Very small angles return exactly 1.
        if (absolute <= 0.000244140625f) {
            return 1f
        }
        // Below this bound a direct polynomial in the squared angle is used. Larger angles are
        // reduced first.
        if (absolute < 1.5707963705062866f) {
            val square = absolute * absolute
            var value = fused(0.00002315393146183993f, square, -0.0013853703811764717f)
            value = fused(value, square, 0.0416635838150978f)
            value = fused(value, square, -0.49999905228614807f)
            return fused(square, value, 0.9999999403953552f)
        }
        val quotient = absolute * 0.6366197466850281f
        // Huge quotients skip reduction and return 1.
        if (quotient > 1.0737417943040336E9f) {
            return 1f
        }
        // Rounds the scaled angle to the nearest integer quadrant. Bit 0 picks the odd polynomial
        // (times reduced) or the even one, and bit 1 flips the sign.
        val quadrant = (quotient + 0.5f).toInt()
        val reduced = quotient - quadrant.toFloat()
        val square = reduced * reduced
        var polynomial = if (quadrant and 1 != 0) {
            var value = fused(0.004601655718562819f, square, -0.07968003208663072f)
            value = fused(value, square, 0.6459634405255506f)
            fused(square, value, -1.5707963705062866f) * reduced
        } else {
            var value = fused(-0.020398581288571142f, square, 0.25359492660915265f)
            value = fused(value, square, -1.233696665775991f)
            fused(square, value, 0.9999999403953552f)
        }
        if (quadrant and 2 != 0) {
            polynomial = -polynomial
        }
        return polynomial
    }

    fun sine(angle: Float): Float {
        if (abs(angle) <= 0.000244140625f) {
            // Tiny angles return the angle itself.
            return angle
        }
        if (abs(angle) < 0.7853981852531433f) {
            val square = angle * angle
            var value = fused(-0.00019501814465156524f, square, 0.008332016034159087f)
            value = fused(value, square, -0.16666651403147016f)
            return fused(square, value, 1f) * angle
        }
        val quotient = angle * 0.6366197466850281f
        if (quotient > 1.0737417943040336E9f) {
            return 0f
        }
        // toInt truncates toward zero, so the 0.5 offset takes the quotient's sign to round
        // negatives too: -1.7 becomes -2.2 and then -2.
        val adjustment = if (quotient < 0f) -0.5f else 0.5f
        val quadrant = (quotient + adjustment).toInt()
        val reduced = quotient - quadrant.toFloat()
        val square = reduced * reduced
        var polynomial = if (quadrant and 1 != 0) {
            var value = fused(-0.020398581288571142f, square, 0.25359492660915265f)
            value = fused(value, square, -1.233696665775991f)
            fused(square, value, 0.9999999403953552f)
        } else {
            var value = fused(-0.004601655718562819f, square, 0.07968003208663072f)
            value = fused(value, square, -0.6459634405255506f)
            fused(square, value, 1.5707963705062866f) * reduced
        }
        if (quadrant and 2 != 0) {
            polynomial = -polynomial
        }
        return polynomial
    }

    fun rotatedFacing(x: Float, y: Float, angle: Float): RacerVector {
        val cosine = cosine(angle)
        val sine = sine(angle)
        val nextX = fused(x, cosine, -(y * sine))
        val nextY = fused(nextX, sine, y * cosine)
        // The rotated pair is rescaled to unit length. A zero result is returned unscaled.
        val restoringScale = inverseLength(squared(nextX, nextY))
        return if (restoringScale > 0f) {
            RacerVector(nextX * restoringScale, nextY * restoringScale)
        } else {
            RacerVector(nextX, nextY)
        }
    }
}
