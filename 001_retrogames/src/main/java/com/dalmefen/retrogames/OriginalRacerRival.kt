/*
 * Drives one computer racer per tick. While racing, it follows guidance toward a target and feeds
 * the resulting orders to its motion, then moves, resolves wall overlap and checks the finish row.
 * Positions use the opposite y axis to motion, so y is negated at every exchange.
 */
package com.dalmefen.retrogames

class OriginalRacerRival(val index: Int) {
    var position = RacerVector(OriginalRacerRules.gridX(index + 1), -32f)
        private set
    var strip = 0
        private set
    var laneBias = 0f
        private set
    var state = RacerBodyState.RACING
        private set
    val motion = OriginalRacerMotion().apply { resetSourceGrid() }

    val finished get() = state == RacerBodyState.FINISHED
    val eaten get() = state == RacerBodyState.EATEN

    fun contactBody(): RacerContactBody =
        RacerContactBody(position, RacerVector(motion.vx, -motion.vy), state)

    fun applyContact(body: RacerContactBody) {
        position = body.position
        motion.setSourceVelocity(body.velocity)
        state = body.state
    }

    fun tick(stage: Int, strongest: Float, random: JumpRandom, timeExpired: Boolean = false) {
        if (eaten) return
        // Once time runs out, a racer still RACING becomes MISSED and only coasts from then on,
        // with controls disabled.
        if (timeExpired && state == RacerBodyState.RACING) {
            state = RacerBodyState.MISSED
        }
        val active = state == RacerBodyState.RACING
        val orders = if (active) {
            val guidance =
                OriginalRacerBehaviour.guidance(stage, strip, position, 16f, laneBias)
            // random is drawn only when the strip changes.
            if (guidance.strip != strip) laneBias = OriginalRacerBehaviour.laneBias(random.next())
            strip = guidance.strip
            OriginalRacerBehaviour.control(position, RacerVector(motion.facingX, -motion.facingY), guidance.target)
        } else {
            RacerControl(0f, false)
        }
        val factor =
            OriginalRacerBehaviour.rivalSpeedFactor(
                OriginalRacerRules.rivalFactor(index, strongest),
                strip,
                OriginalRacerGeometry.walls(stage).size,
            )
        motion.tick(orders.turn, orders.accelerate, false, -1, 0, factor, active)
        position += RacerVector(motion.vx, -motion.vy)
        // Walls use the same radius 16 as guidance. The push moves the body, and its y is negated
        // before velocity is reflected.
        OriginalRacerGeometry.displacement(stage, position, 16f)?.let {
            if (it.x != 0f || it.y != 0f) {
                position += it
                motion.wallContactDisplacement(it.x, -it.y)
            }
        }
        // Geometry points are at a tenth of the collision scale, so the position is multiplied by
        // 0.1. Only racing rivals can finish.
        if (active && OriginalRacerGeometry.finish(stage).contains(position * 0.1f)) {
            state = RacerBodyState.FINISHED
        }
    }
}
