/*
 * Turns a stream of online room snapshots into integer event codes by comparing each snapshot with
 * the one kept in `previous`. A fresh room gives a single entry code. A repeated revision gives
 * nothing. Otherwise codes come from the finish transition, the per-game board differences and the
 * lobby ready flags. The companion picks a Tableturf music track from one snapshot alone.
 */
package com.dalmefen.retrogames

import com.dalmefen.retrogames.OnlineWire.array
import com.dalmefen.retrogames.OnlineWire.bool
import com.dalmefen.retrogames.OnlineWire.int
import com.dalmefen.retrogames.OnlineWire.objectAt
import com.dalmefen.retrogames.OnlineWire.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** Turns successive online room snapshots into game event codes. */
class OnlineFeedback(private val id: GameId) {
    private var previous: JsonObject? = null
    fun consume(room: JsonObject?, audible: Boolean = true): List<Int> {
        // The baseline is replaced before any early return, so muted calls still advance it, and a
        // null room clears it so that the next snapshot counts as fresh.
        val old = previous; previous = room
        if (room == null || !audible) return emptyList()
        val phase = room.text("phase")
        // No baseline, a different room code or a lower revision means a new or reset room: it
        // gives only the entry code, 101 or 201, with no diff.
        if (old == null || old.text("code") != room.text("code") || room.int("revision") < old.int("revision")) return when (id) {
            GameId.OMOK -> listOf(101)
            GameId.CARDS -> listOf(201)
            else -> emptyList()
        }
        // A redelivered snapshot with the same revision yields nothing, which avoids duplicate
        // codes.
        if (old.int("revision") == room.int("revision")) return emptyList()
        return buildList {
            // This fires only on the transition into "finished". Winner 3 gives 107 or 209, a
            // winner equal to the own seat gives 105 or 207, and any other winner gives 106 or
            // 208.
            if (phase == "finished" && old.text("phase") != "finished") add(when (id) {
                GameId.OMOK -> if (room.int("winner") == 3) 107 else if (room.int("winner") == room.int("seat")) 105 else 106
                GameId.CARDS -> if (room.int("winner") == 3) 209 else if (room.int("winner") == room.int("seat")) 207 else 208
                else -> 2
            })
            val state = room.objectAt("state"); val before = old.objectAt("state")
            when (id) {
                GameId.OMOK -> {
                    val wasCells = before.array("cells"); val nowCells = state.array("cells")
                    val placed = nowCells.mapIndexedNotNull { index, value ->
                        val now = (value as? JsonPrimitive)?.intOrNull ?: 0
                        val prior = (wasCells.getOrNull(index) as? JsonPrimitive)?.intOrNull ?: 0
                        // Cells that are missing or not integers count as 0. For example, before
                        // [0,0,1] and now [2,0,1] gives [104].
                        if (prior == 0 && now in 1..2) if (now == 1) 103 else 104 else null
                    }
                    // Only the last two placements are kept, in cell index order.
                    placed.takeLast(2).forEach { add(it) }
                }
                // While either snapshot is in preview, no further events are reported for this update.
                GameId.CARDS -> if (!state.bool("preview") && !before.bool("preview")) {
                    val wasC = before.array("cards"); val nowC = state.array("cards")
                    val wasM = before.array("matched"); val nowM = state.array("matched")
                    when {
                        // A newly matched card gives 204. Otherwise, a card that went from 0 or
                        // above to negative gives 205. At most one of the two is added.
                        nowM.indices.any { (nowM[it] as? JsonPrimitive)?.booleanOrNull == true && (wasM.getOrNull(it) as? JsonPrimitive)?.booleanOrNull != true } -> add(204)
                        nowC.indices.any { ((nowC[it] as? JsonPrimitive)?.intOrNull ?: -1) < 0 && ((wasC.getOrNull(it) as? JsonPrimitive)?.intOrNull ?: -1) >= 0 } -> add(205)
                        else -> Unit
                    }
                    // This check is independent of the one above, so 203 can follow 204 or 205 in
                    // the same update.
                    if (nowC.indices.any { ((nowC[it] as? JsonPrimitive)?.intOrNull ?: -1) >= 0 && ((wasC.getOrNull(it) as? JsonPrimitive)?.intOrNull ?: -1) < 0 }) add(203)
                } else return@buildList
                GameId.TABLETURF -> if (phase == "playing" && state.int("turn") > before.int("turn") && old.text("phase") == "playing") add(1)
                else -> Unit
            }
            if (phase == "lobby") {
                val wasPlayers = old.array("players"); val nowPlayers = room.array("players")
                // A player counts as joined if it is ready now and was not ready, or was absent,
                // at the same index before. Any number of such players adds one code.
                val joined = nowPlayers.mapIndexedNotNull { index, value -> (value as? JsonObject)?.takeIf { it.bool("ready") && (wasPlayers.getOrNull(index) as? JsonObject)?.bool("ready") != true } }
                if (joined.isNotEmpty()) when (id) {
                    GameId.OMOK -> add(102)
                    GameId.CARDS -> add(202)
                    else -> Unit
                }
            }
        }
    }

    companion object {
        /** Picks the Tableturf music track for the room's current phase. */
        fun tableturfMusic(room: JsonObject?): TableturfMusicTrack = when {
            room == null -> OriginalTableturfMusic.levelSelect
            room.text("phase") == "finished" -> if (room.int("winner") == room.int("seat")) OriginalTableturfMusic.win else OriginalTableturfMusic.lose
            room.text("phase") != "playing" -> OriginalTableturfMusic.levelSelect
            // A turn of 10 or more switches to the last-three track.
            room.objectAt("state").int("turn") >= 10 -> OriginalTableturfMusic.lastThree
            else -> OriginalTableturfMusic.battle
        }
    }
}
