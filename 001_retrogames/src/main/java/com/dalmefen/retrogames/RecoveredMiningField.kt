/*
 * Scrolls a pooled wall field downward and refills it from above with rows from
 * RecoveredMiningRoute. Each spawned row claims two edges and two fills, so the 58 slots per pool
 * hold exactly the 29 rows the constructor lays out. Walls move from free (state 0) to hidden (1)
 * to shown (3), and are freed again once their fused position passes 560. Each advance call also
 * scrolls the two backgrounds and may report a chunk position.
 */
package com.dalmefen.retrogames

/**
 * Routed playfield ring.
 */
class RecoveredMiningField {
    class Wall {
        var x = 0f
        var y = 0f
        var state = 0
        var visible = false
        var type = 0f
    }

    data class Background(
        var y: Float,
        var type: Float = 0f,
        var x: Float = 0f,
    )

    val fills: List<Wall>
    val edges: List<Wall>
    val backgrounds: List<Background>

    var rowIndex = 0
        private set
    var depth = 180f
        private set

    private var generatedForRow = false

    init {
        fills = List(58) { Wall() }
        edges = List(58) { Wall() }
        backgrounds = listOf(Background(0f), Background(-1280f))
        // Rows start at y=500 and step 40 upward, so the last one sits at -620.
        for (row in 0 until 29) spawn(500f - row * 40f)
        for (wall in fills + edges) {
            wall.state = 3
            wall.visible = true
        }
    }

    private fun spawn(y: Float) {
        val row = RecoveredMiningRoute.row(rowIndex++)
        allocate(y, edges, row.left, 0f)
        allocate(y, fills, row.left - 640f)
        allocate(y, edges, row.right, 1f)
        allocate(y, fills, row.right + 640f)
    }

    @JvmOverloads
    fun advance(speed: Float, onChunk: ((Float) -> Unit)? = null) {
        // Finds the smallest y among live edges, which is the row furthest up; a new row goes 40
        // above it once that row has scrolled below -520.
        var bottom = 99999f
        for (wall in edges) {
            if (wall.state != 0 && wall.y < bottom) bottom = wall.y
        }
        if (bottom > -520f) {
            spawn(bottom - 40f)
            generatedForRow = false
        }

        // Every 24th row requests one chunk until a new row is spawned.
        if (rowIndex % 24 == 0 && !generatedForRow) {
            // The offsets sum to bottom - 560, using the bottom from before the spawn: a bottom of
            // -500 gives -1060.
            onChunk?.invoke(bottom + 40f + 480f - 960f - 120f)
            generatedForRow = true
        }

        for (wall in fills + edges) {
            if (wall.state == 0) continue
            // Horizontal drift is always zero; only y scrolls.
            wall.x += 0f
            wall.y += speed
            if (wall.state == 1 && RecoveredRaidersMath.fused(42f, 0.5f, wall.y) > -520f) {
                wall.state = 3
                wall.visible = true
            }
            if (RecoveredRaidersMath.fused(42f, -0.5f, wall.y) > 560f) {
                wall.state = 0
                wall.visible = false
                wall.x = 0f
                wall.y = 0f
            }
        }

        // The backgrounds see depth before this frame's speed is added to it.
        advanceBackgrounds(backgrounds, depth, speed)
        depth += speed
    }

    fun translate(x: Float, y: Float) {
        for (wall in fills + edges) {
            wall.x += x
            wall.y += y
        }
        for (background in backgrounds) {
            background.x += x
            background.y += y
        }
    }

    private fun allocate(y: Float, pool: List<Wall>, x: Float, type: Float? = null) {
        // When every slot in the pool is in use, this piece of the row is dropped.
        val wall = pool.firstOrNull { it.state == 0 } ?: return
        wall.x = x
        wall.y = y
        wall.state = 1
        wall.visible = false
        type?.let { wall.type = it }
    }

    companion object {
        /**
         * Scrolls the backgrounds, wrapping each one past y=1280 and picking
         * its new type from the travelled depth.
         */
        fun advanceBackgrounds(
            backgrounds: List<Background>,
            depth: Float,
            speed: Float,
        ) {
            for (background in backgrounds) {
                val nextY = background.y + speed
                if (nextY <= 1280f) {
                    background.y = nextY
                } else {
                    // Moving back 2560 keeps the two backgrounds, 1280 apart, cycling; a depth of
                    // 100000 gives type 2.
                    background.y = nextY - 2560f
                    background.type = ((depth / 46080f).toInt() % 4).toFloat()
                }
            }
        }
    }
}
