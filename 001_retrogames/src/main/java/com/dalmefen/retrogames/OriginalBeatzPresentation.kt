/*
 * Keeps up to sixteen falling note markers, each placed horizontally by a progress value, and
 * moves them down every tick with a slowing speed. Those that pass a floor are dropped from the
 * front. Companion helpers turn note type and fill state into texture names. Call launch to add
 * markers, then tick once per frame.
 */
package com.dalmefen.retrogames

class OriginalBeatzPresentation {
    data class Reaction(
        val type: Int,
        var filled: Boolean,
        val x: Float,
        var y: Float = -256f,
        var velocityY: Float = 30f,
    )

    private val queue = mutableListOf<Reaction>()

    val reactions: List<Reaction>
        get() = queue

    fun launch(type: Int, filled: Boolean, progress: Float) {
        if (queue.size < 16) {
            // Progress 0 places the marker at x 520 and progress 1 at x -480; launches beyond
            // sixteen are silently dropped.
            queue += Reaction(type, filled, 520f + -1000f * progress)
        }
    }

    fun tick() {
        queue.forEach { reaction ->
            reaction.velocityY = nextVelocity(reaction.velocityY)
            reaction.y += reaction.velocityY
        }
        // Every marker starts at the same height and speed, so earlier ones always sit lower, and
        // removing from the front keeps the list ordered.
        while (queue.firstOrNull()?.y?.let { it >= 410f } == true) queue.removeAt(0)
    }

    fun upgradeLatest(): Boolean {
        val last = queue.lastOrNull() ?: return false
        // Only a newest marker of type 2 can be filled in; any other type leaves it unchanged.
        if (last.type != 2) return false
        last.filled = true
        return true
    }

    companion object {
        fun markerIndex(type: Int, filled: Boolean): Int = when (type) { 0 -> if (filled) 1 else 0; 1 -> if (filled) 3 else 2; 2 -> if (filled) 5 else 4; else -> 0 }
        fun marker(type: Int, filled: Boolean): String = textureNames[markerIndex(type, filled)]
        /**
         * For example, column 2 switches texture only once the score passes 125,000.
         */
        fun performer(column: Int, score: Int, mode: Int = 1): String = if (mode > 0 && score > column * 62_500) "beatz-player2" else "beatz-player"
        /**
         * The speed falls by 0.5 per tick from 30 and then stays at 0.5.
         */
        fun nextVelocity(value: Float): Float = if (value > 0.5f) value - 0.5f else value
        val textureNames = listOf("beatz-left", "beatz-left-fill", "beatz-right", "beatz-right-fill", "beatz-both", "beatz-both-fill", "beatz-player", "beatz-player2", "beatz-hit", "beatz-block")
    }
}
