/*
 * Builds a horizontal corridor that winds with depth. Smooth one-dimensional gradient noise over
 * depth, in units of 960, blends its center between -330 and 330 and its width between 500 and
 * 650. sample gives the corridor at a depth. row snaps the edges to multiples of 5 for rows 40
 * apart. constrain clamps a motion state to the screen's ±640 and then to the corridor edges inset
 * by 20.
 */
package com.dalmefen.retrogames

import com.dalmefen.retrogames.RecoveredRaidersMath.fused
import kotlin.math.floor

object RecoveredMiningRoute {
    data class Sample(val center: Float, val width: Float)
    data class Row(val left: Float, val right: Float)

    private const val END = 960f * 999f

    private fun quintic(t: Float) = t * t * t * fused(t, fused(t, 6f, -15f), 10f)

    /**
     * The lattice index is masked to 8 bits, so the noise repeats every 256 units; each lattice
     * point's slope sign comes from the low bit of its permutation entry.
     */
    private fun gradientNoise(t: Float): Float {
        val i = floor(t).toInt()
        val f = t - i
        val a = if (RecoveredMiningRouteData.permutation[i and 0xff] and 1 == 0) f else -f
        val g = f - 1f
        val b =
            if (RecoveredMiningRouteData.permutation[(i + 1) and 0xff] and 1 == 0) g else -g
        return fused(b - a, quintic(f), a) * 2f
    }

    /**
     * Crossfades from currentFrequency to nextFrequency over the single unit before phaseEnd;
     * mirrored negates the input, so the same table yields a second, independent-looking curve.
     */
    fun noise(
        depth: Float,
        phaseEnd: Float,
        currentFrequency: Float,
        nextFrequency: Float,
        mirrored: Boolean
    ): Float {
        val x = if (mirrored) -depth else depth
        val current = gradientNoise(x * currentFrequency)
        val begin = phaseEnd - 1f
        if (depth < begin) return current
        val next = gradientNoise(x * nextFrequency)
        if (depth > phaseEnd) return next
        val start = if (mirrored) -begin else begin
        val end = if (mirrored) -phaseEnd else phaseEnd
        val blend = quintic((x - start) / (end - start))
        return fused(current, 1f - blend, blend * next)
    }

    private fun phaseBlend(value: Float, depth: Float): Float {
        val begin = fused(1f, -960f, END)
        if (depth < begin || depth > END) return value
        val blend = quintic((depth - begin) / (END - begin))
        return fused(value, 1f - blend, blend * value)
    }

    fun sample(nativeDepth: Float): Sample {
        val left = phaseBlend(-330f, nativeDepth)
        val right = phaseBlend(330f, nativeDepth)
        val minimum = phaseBlend(500f, nativeDepth)
        val maximum = phaseBlend(650f, nativeDepth)
        val centerBlend = (noise(nativeDepth / 960f, 999f, 1f, 1f, false) + 1f) * 0.5f
        val corridorBlend = (noise(nativeDepth / 960f, 999f, 0.7f, 0.7f, true) + 1f) * 0.5f
        return Sample(
            fused(right - left, centerBlend, left),
            fused(maximum - minimum, corridorBlend, minimum)
        )
    }

    fun row(index: Int): Row {
        val route = sample(index * 40f)
        val halfWidth = route.width * 0.5f
        // The +640 shift keeps values nonnegative for positions from -640 up, so toInt truncates
        // downward: -257.3 becomes 382.7, then 380 after snapping, then -260.
        val left = ((route.center - halfWidth + 640f) / 5f).toInt() * 5
        val right = ((route.center + halfWidth + 640f) / 5f).toInt() * 5
        return Row(left - 640f, right - 640f)
    }

    fun constrain(
        s: RecoveredMiningMotion.State,
        nativeDepth: Float,
        width: Float = 160f,
        scaleA: Float = 1f,
        scaleB: Float = 1f
    ): RecoveredMiningMotion.State {
        val scale = width * (scaleA * scaleB)
        var x = s.x
        var vx = s.vx
        var target = s.targetVx
        if (fused(scale, -0.5f, x) < -640f) x = 0.5f * scale - 640f
        if (fused(scale, 0.5f, x) > 640f) x = -0.5f * scale + 640f
        val route = sample(nativeDepth)
        val halfWidth = route.width * 0.5f
        val left = route.center - halfWidth + 20f
        val right = route.center + halfWidth - 20f
        // Only velocity pointing outward is zeroed, so the state can still move back into the
        // corridor.
        if (x < left) {
            x = left
            if (target < 0f) target = 0f
            if (vx < 0f) vx = 0f
        } else if (x > right) {
            x = right
            if (target > 0f) target = 0f
            if (vx > 0f) vx = 0f
        }
        return s.copy(x = x, vx = vx, targetVx = target)
    }
}
