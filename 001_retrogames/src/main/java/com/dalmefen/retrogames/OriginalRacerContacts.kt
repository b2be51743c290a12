/*
 * Checks every pair of non-eaten bodies in one pass and returns how many were eaten. Body 0 with
 * item 0 eats bodies it touches and pulls nearby ones in. Other overlapping pairs are pushed apart
 * and exchange velocity along their axis.
 */
package com.dalmefen.retrogames

import kotlin.math.sqrt

object OriginalRacerContacts {
    private fun squaredLength(v: RacerVector): Float = (v.x.toDouble() * v.x + v.y * v.y).toFloat()

    // One Newton step refining the reciprocal square root estimate.
    private fun inverseLength(squared: Float): Float {
        if (squared <= 0.0f) return 0.0f
        val estimate = 1.0 / sqrt(squared.toDouble())
        val square = (estimate * estimate).toFloat()
        val half = (estimate * 0.5).toFloat()
        val correction = (3.0 - square.toDouble() * squared).toFloat()
        return correction * half
    }

    private fun sourceLength(v: RacerVector): Float {
        val squared = squaredLength(v)
        return squared * inverseLength(squared)
    }

    fun resolve(bodies: List<RacerContactBody>): Int {
        var events = 0
        for (firstIndex in bodies.indices) {
            for (secondIndex in firstIndex + 1 until bodies.size) {
                val first = bodies[firstIndex]
                val second = bodies[secondIndex]
                if (first.state == RacerBodyState.EATEN || second.state == RacerBodyState.EATEN) continue
                val offset = second.position - first.position
                val distance = sourceLength(offset)
                val consume = firstIndex == 0 && first.item == 0
                val threshold = (OriginalRacerRules.diameter(first.eaten) +
                    OriginalRacerRules.diameter(second.eaten)) * if (consume) 1.0f else 0.8f
                if (distance >= threshold) {
                    if (consume && distance < threshold * 2.0f) {
                        second.velocity += offset * -0.02f
                    }
                    continue
                }
                if (consume) {
                    // The raised eaten count grows first's diameter for later pairs in this same
                    // call.
                    first.eaten += 1
                    first.eatEffectTicks = 10
                    second.state = RacerBodyState.EATEN
                    events += 1
                    continue
                }
                val axis = if (distance > 0.0f) offset * inverseLength(squaredLength(offset)) else RacerVector(1.0f, 0.0f)
                // When body 0 is in the pair, it moves a third of push and the other body two
                // thirds; otherwise each moves half. Example: an overlap of 6 gives push 3, so
                // body 0 moves 1.
                val mass = if (firstIndex == 0) 2.0f / 3.0f else 0.5f
                val push = axis * ((threshold - distance) * 0.5f)
                first.position -= push * (1.0f - mass)
                second.position += push * mass
                val firstVelocity = axis * first.velocity.dot(axis) * (1.0f - mass)
                val secondVelocity = axis * second.velocity.dot(axis) * mass
                // A closing speed under 5 along the axis gets a fixed kick of 5, split by mass.
                val boosted = if (sourceLength(firstVelocity - secondVelocity) < 5.0f) {
                    val force = axis * 5.0f
                    Pair(firstVelocity + force * (1.0f - mass), secondVelocity - force * mass)
                } else Pair(firstVelocity, secondVelocity)
                // Each body drops its own axial velocity and takes 90 percent of the other's.
                first.velocity += boosted.second * 0.9f - boosted.first
                second.velocity += boosted.first * 0.9f - boosted.second
            }
        }
        return events
    }
}
