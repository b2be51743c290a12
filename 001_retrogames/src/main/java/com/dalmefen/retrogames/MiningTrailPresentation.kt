/*
 * Draws an 80 by 80 trail image for each active stamp, mapping its centred, up-positive
 * coordinates into frame pixels scaled from 1280 by 960.
 */
package com.dalmefen.retrogames

/** Draws the trail texture at each active trail stamp. */
object MiningTrailPresentation {
    const val textureName = "raiders-mining-trail"

    fun render(p: Painter, width: Float, height: Float, trail: RecoveredMiningTrail) {
        val sx = width / 1280f
        val sy = height / 960f
        for (stamp in trail.stamps) if (stamp.active)
            p.imageAffine(textureName, (stamp.x + 600f) * sx,
                (445f - stamp.y) * sy, 80f * sx, 0f, 0f,
                80f * sy)
    }
}
