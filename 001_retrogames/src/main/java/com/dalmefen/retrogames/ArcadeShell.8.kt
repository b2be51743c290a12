package com.dalmefen.retrogames

class ArcadeShell {

    private fun scores(p: Painter) {
        // Records come from the running game's own mode key only when arriving from play or a
        // result, so they match the mode just played; otherwise the key comes from settings.
        val key = if (previous == Screen.PLAY || previous == Screen.RESULT) when (val active = game) {
            is MiningGame -> active.modeKey
            is HoppingGame -> active.modeKey
            is JugglingGame -> active.modeKey
            is CardsGame -> active.modeKey
            is BeatzSession -> active.recordsMode
            is Beatz2Session -> active.recordsMode
            is TableturfGame -> active.modeKey
            else -> settings.modeKey(id)
        } else settings.modeKey(id)
        val title = when (id) {
            GameId.PLINKO -> "ORIGINAL RUN Â· BEST SCORE"
            GameId.FLAPPY -> "ANDROID 1.3"
            GameId.RACER -> "ORIGINAL CAMPAIGN"
            // beatz2Mode is offset by one, so it must stay in -1..1, with -1 showing LISTEN.
            GameId.BEATZ2 -> "SONG ${settings.beatz2Track + 1} Â· ${listOf("LISTEN", "NORMAL", "EXTREME")[settings.beatz2Mode + 1]} Â· RATING"
            GameId.BEATZ -> {
                // The track number is read back from the key so the heading matches the stored
                // records. It is zero-based, hence the +1 below.
                val track = Regex("track(\\d+)").find(key)?.groupValues?.get(1)?.toIntOrNull() ?: settings.rhythmTrack
                val mode = Regex("mode(\\d+)").find(key)?.groupValues?.get(1)
                "TRACK ${track + 1} Â· ${when (mode) { "2" -> "EXTREME"; "3" -> "MIXED"; else -> "NORMAL" }}"
            }
            // cardSize is an index 0..2 into 12, 20 or 30 cards.
            GameId.CARDS -> "${if (settings.ai) "CPU" else "LOCAL"} Â· ${((game as? CardsGame)?.selectedSize ?: settings.cardSize).let { listOf(12, 20, 30)[it] }} CARDS"
            GameId.OMOK -> "${if (settings.ai) "CPU" else "LOCAL"} Â· ${if (settings.strictOmok) "DOUBLE-THREE" else "FREESTYLE"}"
            GameId.TABLETURF -> {
                // Stage and opponent ids are matched as dash-delimited fragments of the key,
                // falling back to fixed names when none match.
                val stage = OriginalTableturfBoards.stages.firstOrNull { key.contains("-${it.id}-") }?.name ?: "Main Street"
                val opponent = OriginalTableturfOpponents.all.firstOrNull { key.contains("-${it.id}-lv") }?.name ?: "Baby Jelly"
                "$stage Â· $opponent"
            }
            GameId.JUMP -> "25-STAGE CAMPAIGN"
            GameId.BALL -> "30-STAGE CAMPAIGN"
            else -> "${listOf("RELAXED", "NORMAL", "HARD")[settings.difficulty]} Â· ${if (settings.ai) "CPU" else "LOCAL"}"
        }
        val entries = leaderboards.entries(id.id, key)
        if (id == GameId.FLAPPY) {
            // Flappy rows show normalized initials in upper case and have no title row.
            val rows = if (entries.isEmpty()) listOf("NO RECORDS YET" to {}) else entries.mapIndexed { i, e -> "${i + 1}. ${ArcadeInitials.normalize(e.initials)}  ${e.score}" to {} }
            menu(p, "LOCAL RECORDS",
                listOf("PLAYER $playerInitials" to { editInitials() }) + rows +
                    listOfNotNull(onlineAction?.let { "ONLINE RECORDS" to it }), true)
            return
        }
        val rows = if (entries.isEmpty()) listOf("No records yet" to {}) else entries.mapIndexed { i, e -> "${i + 1}.  ${e.initials}   Score: ${e.score}" to {} }
        menu(p, "Local records",
            listOf(title to {}, "Player: $playerInitials" to { editInitials() }) + rows +
                listOfNotNull(onlineAction?.let { "Online records" to it }), true)
    }

    // Maps a tap inside the initials area to the letter slot under it.
    private fun selectInitialAt(x: Float, y: Float) {
        // This must use the same slot width as renderInitials, or taps land on the wrong letter.
        val w = minOf(72f, width * .19f)
        val top = height * .28f
        if (y !in top..height * .61f || x !in width / 2 - w * 1.5f..width / 2 + w * 1.5f) return
        // For example, width 400 gives w=72 and a strip from 92 to 308, so a tap at x=200 gives
        // 108/72=1.5, which is slot 1.
        initialsEditor?.select(((x - (width / 2 - w * 1.5f)) / w).toInt())
    }

    private fun renderInitials(p: Painter) {
        val editor = initialsEditor ?: return
        if (id == GameId.FLAPPY) {
            menuText(p, "YOUR NAME", width / 2, height * .19f, if (wear) 21f else 26f)
        } else NativeMenuArt.heading(p, id, "YOUR NAME", width, height * .19f, if (wear) 21f else 26f) { label, x, y, size, color -> menuText(p, label, x, y, size, color) }
        val w = minOf(72f, width * .19f)
        val h = minOf(66f, height * .17f)
        val top = height * .39f
        for (slot in 0 until 3) {
            val left = width / 2 + (slot - 1.5f) * w
            val selected = slot == editor.slot
            p.rect(left + 3, top, w - 6, h, if (selected) NativeMenuArt.colors(id).accent else NativeMenuArt.colors(id).edge)
            p.rect(left + 6, top + 3, w - 12, h - 6, if (id == GameId.FLAPPY) -11257785 else NativeMenuArt.colors(id).panel)
            menuText(p, editor.value[slot].toString(), left + w / 2, top + h * .74f, h * .62f, if (id == GameId.FLAPPY) -11257785 else menuInk)
            targets += HitTarget(left, top, w, h, "Letter ${slot + 1}") { editor.select(slot) }
            button(p, "+", left + 3, top - 52f, w - 6, 48f) { editor.select(slot); editor.cycle(1) }
            button(p, "-", left + 3, top + h + 4f, w - 6, 48f) { editor.select(slot); editor.cycle(-1) }
        }
        // The hint stays clear of the "-" buttons, which end 52 below the slots.
        val hint = maxOf(top + h + 68f, height * .68f)
        menuText(p, "SWIPE OR UP / DOWN", width / 2, hint, minOf(12f, width * .035f))
        val layout = PresentationLayout(width, height, wear)
        val actionY = maxOf(height * .78f, hint + 20f)
        val rowWidth = layout.rowWidth(actionY, 48f)
        // The two halves leave an 8-unit gap, and Save starts 4 right of centre.
        val halfWidth = (rowWidth - 8) / 2
        button(p, "Cancel", (width - rowWidth) / 2, actionY, halfWidth, 48f) { finishInitials(false) }
        button(p, "Save", width / 2 + 4, actionY, halfWidth, 48f, true) { finishInitials(true) }
    }

}
