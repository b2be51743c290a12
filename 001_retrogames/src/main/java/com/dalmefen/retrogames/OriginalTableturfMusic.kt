/*
 * Holds one TableturfMusicTrack per screen or game situation, each built from an asset file name
 * and three numbers, with 48_000 as the second argument in all seven.
 */
package com.dalmefen.retrogames

object OriginalTableturfMusic {
    val battle = TableturfMusicTrack(
        "tableturf-battle.flac",
        48_000,
        4_356_170,
        342_891
    )
    val edit = TableturfMusicTrack(
        "tableturf-edit.flac",
        48_000,
        3_131_429,
        22_866
    )
    val deckSelect = TableturfMusicTrack(
        "tableturf-deck-select.flac",
        48_000,
        2_702_753,
        221_484
    )
    val lastThree = TableturfMusicTrack(
        "tableturf-last-three.flac",
        48_000,
        3_093_944,
        329_229
    )
    val levelSelect = TableturfMusicTrack(
        "tableturf-level-select.flac",
        48_000,
        1_313_264,
        207_375
    )
    val win = TableturfMusicTrack(
        "tableturf-win.flac",
        48_000,
        1_808_935,
        368_524
    )
    val lose = TableturfMusicTrack(
        "tableturf-lose-draw.flac",
        48_000,
        2_216_271,
        88_790
    )
    /**
     * Collects all seven tracks for code that needs to visit each one, in the order they are
     * declared.
     */
    val all = listOf(battle, edit, deckSelect, lastThree, levelSelect, win, lose)
}
