/*
 * Immutable 2D float vector whose operators each return a new vector, while dot and cross return
 * scalars.
 */
package com.dalmefen.retrogames

import kotlin.math.hypot

data class RacerVector(val x: Float, val y: Float) {
    operator fun plus(b: RacerVector) = RacerVector(x + b.x, y + b.y)

    operator fun minus(b: RacerVector) = RacerVector(x - b.x, y - b.y)

    operator fun times(s: Float) = RacerVector(x * s, y * s)

    infix fun dot(b: RacerVector) = x * b.x + y * b.y

    /**
     * (1,0) cross (0,1) is 1, and swapping the operands gives -1.
     */
    infix fun cross(b: RacerVector) = x * b.y - y * b.x

    val length get() = hypot(x, y)
}
