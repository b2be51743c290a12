/*
 * Works out the Flappy game-over screen from the number of ticks since death. The banner drops and
 * fades in from tick 34, and the score panel slides up from tick 93. The score counts up over
 * ticks 122 to 152, and after that the best score, medal and buttons settle.
 */
package com.dalmefen.retrogames

object OriginalFlappyPresentation {
    /** Per-tick vertical offsets of the game-over banner as it drops into place. */
    private val bannerOffsets = IntArray(60).also { offsets ->
        var y = -1
        // Speed grows by 0.25 each step and toInt truncates toward zero, so the offsets run -3,
        // -4, -5, -6, then hold at -7 from index 4 to 8, then climb back to reach 0 at index 14
        // and stay there.
        var speed = -2f
        for (i in offsets.indices) {
            if (y < 0) {
                y = (y + speed).toInt()
                speed += 0.25f
            } else {
                y = 0
            }
            offsets[i] = y
        }
    }

    data class Results(
        val bannerY: Int,
        val bannerAlpha: Float,
        val panelVisible: Boolean,
        val panelY: Int,
        val shownScore: Int,
        val best: Int,
        val newBest: Boolean,
        val medal: Int?,
        val buttons: Boolean,
    )

    fun quintOut(tick: Int, duration: Int): Float {
        if (tick >= duration) return 1f
        /**
         * Progress is cut to whole hundredths before easing; for tick 30 of 60 this gives -0.5, so
         * the result is 1 - 0.03125 = 0.96875.
         */
        val progress = (tick * (1f / duration) * 100).toInt().coerceIn(0, 100) / 100.0 - 1.0
        return (progress * progress * progress * progress * progress + 1.0).toFloat()
    }

    fun cubicOut(tick: Int, duration: Int): Float {
        if (tick >= duration) return 1f
        val progress = (tick * (1f / duration) * 100).toInt().coerceIn(0, 100) / 100.0 - 1.0
        return (progress * progress * progress + 1.0).toFloat()
    }

    fun results(death: Int, score: Int, best: Int): Results {
        val bannerTick = (death - 33).coerceIn(0, 60)
        val panelVisible = death >= 93
        val countTick = (death - 122).coerceIn(0, 30)
        val countComplete = death >= 152
        return Results(
            bannerY = if (death < 34) 0 else bannerOffsets[(death - 34).coerceAtMost(59)],
            bannerAlpha = if (death < 34) 0f else quintOut(bannerTick, 60),
            panelVisible = panelVisible,
            panelY = if (panelVisible) (-311f * quintOut((death - 92).coerceAtMost(30), 30) + 504f).toInt() else 0,
            shownScore = if (panelVisible) if (countTick == 30) score else (countTick * 0.033333335f * score).toInt() else 0,
            best = if (panelVisible) if (countComplete && score > best) score else best else 0,
            newBest = countComplete && score > best,
            medal = if (countComplete && score >= 10) when {
                // Ranks run from 0 for 40 and up down to 3 for 10 to 19; below 10 there is no
                // medal.
                score >= 40 -> 0
                score >= 30 -> 1
                score >= 20 -> 2
                else -> 3
            } else null,
            buttons = death >= if (score > 0) 153 else 123,
        )
    }
}
