/*
 * Holds the landing stage's level data as fixed strings: a list of 28 map strings and a JSON text
 * of sprite animations. Each map string is made of comma-separated part records joined by
 * semicolons, and every field is computed only from the slot index, so a slot always yields the
 * same layout. In the animation JSON, each name maps to a number and a list of pairs, each pairing
 * a number with a sprite name.
 */
package com.dalmefen.retrogames

/**
 * As a Kotlin object, maps is built once, when the object is first accessed, and every reader then
 * shares that one read-only list.
 */
object RecoveredLandingData {
    /**
     * Placeholder maps (the source game's are not in the tree), one string per slot with parts
     * "w,h,x,y,kind,range,style,reversed,flags" in 40-unit cells as RecoveredLandingMaps.Part
     * reads them. Built by a short rule: a wall rising from the floor mid-field and three crystals
     * above it; from slot 6 a patrolling fish, from 15 a vertical one and a wind zone, from 24 a
     * chasing fish and a flower. The pads at x -560 and 560 stay clear.
     */
    val maps: List<String> = List(28) { i ->
        val h = 2 + 2 * (i % 4)
        // The record count per slot grows in steps: slots 0 to 5 get 4 parts, 6 to 14 get 5, 15 to
        // 23 get 7, and 24 to 27 get 9.
        buildList {
            // Since h is always even (2, 4, 6 or 8), y = h / 2 has no rounding; for slot 5, h is 4
            // and y is 2. Because i stays below 28, 1 + i % 30 is just i + 1, so style runs from 1
            // to 28.
            add("2,$h,16,${h / 2},0,0,${1 + i % 30},0,0")
            // The x values are 9, 16 and 23, and the y values cycle through 12 to 14. For slot 1
            // these give y 13, 14 and 12.
            for (c in 0..2) add("1,1,${9 + c * 7},${12 + (c + i) % 3},3,0,0,0,0")
            // The eighth field, i % 2, is 0 for even slots and 1 for odd ones.
            if (i >= 6) add("1,1,12,18,1,6,0,${i % 2},0")
            // This uses the same slot threshold as the next line, so slots 15 and up get both
            // parts together.
            if (i >= 15) add("1,1,21,12,2,6,0,0,0")
            // kind cycles from 6 to 9 and style from 1 to 7. For slot 17 that gives kind 7 and
            // style 4.
            if (i >= 15) add("3,4,7,17,${6 + i % 4},0,${1 + i % 7},0,0")
            // Unlike the fish added at slot 6, this record fixes the eighth field at 1 for all
            // four slots that have it.
            if (i >= 24) add("1,1,24,20,4,0,0,1,0")
            // kind 10 shows up in no other record, and only slots 24 to 27 contain it.
            if (i >= 24) add("1,1,8,21,10,0,0,0,0")
        }.joinToString(";")
    }

    // Sprite animation definitions as a JSON string.
    const val animations = """{"AnimationWingG":[23,[[0.0,"raiders-landing-stage-sakewings-s-g-00"],[8.0,"raiders-landing-stage-sakewings-s-g-01"],[16.0,"raiders-landing-stage-sakewings-s-g-02"]]],"AnimationWingR":[23,[[0.0,"raiders-landing-stage-sakewings-s-r-00"],[8.0,"raiders-landing-stage-sakewings-s-r-01"],[16.0,"raiders-landing-stage-sakewings-s-r-02"]]],"Rotate":[14,[[0.0,"raiders-landing-stage-jump-flower-00"]]],"Type":[37,[[0.0,"raiders-landing-stage-soltcoin-00"],[1.0,"raiders-landing-stage-jump-flower-00"],[2.0,"raiders-landing-stage-sakewings-s-r-00"],[3.0,"raiders-landing-stage-sakewings-s-r-01"],[4.0,"raiders-landing-stage-sakewings-s-r-02"],[5.0,"raiders-landing-stage-sakewings-s-g-00"],[6.0,"raiders-landing-stage-sakewings-s-g-01"],[7.0,"raiders-landing-stage-sakewings-s-g-02"],[8.0,"raiders-landing-stage-bg-landing-parts01"],[9.0,"raiders-landing-stage-bg-landing-parts02"],[10.0,"raiders-landing-stage-bg-landing-parts03"],[11.0,"raiders-landing-stage-bg-landing-parts04"],[12.0,"raiders-landing-stage-bg-landing-parts05"],[13.0,"raiders-landing-stage-bg-landing-parts06"],[14.0,"raiders-landing-stage-bg-landing-parts07"],[15.0,"raiders-landing-stage-bg-landing-parts08"],[16.0,"raiders-landing-stage-bg-landing-parts09"],[17.0,"raiders-landing-stage-bg-landing-parts10"],[18.0,"raiders-landing-stage-bg-landing-parts11"],[19.0,"raiders-landing-stage-bg-landing-parts12"],[20.0,"raiders-landing-stage-bg-landing-parts13"],[21.0,"raiders-landing-stage-bg-landing-parts14"],[22.0,"raiders-landing-stage-bg-landing-parts15"],[23.0,"raiders-landing-stage-bg-landing-parts16"],[24.0,"raiders-landing-stage-bg-landing-parts17"],[25.0,"raiders-landing-stage-bg-landing-parts18"],[26.0,"raiders-landing-stage-bg-landing-parts19"],[27.0,"raiders-landing-stage-bg-landing-parts20"],[28.0,"raiders-landing-stage-bg-landing-parts21"],[29.0,"raiders-landing-stage-bg-landing-parts22"],[30.0,"raiders-landing-stage-bg-landing-parts23"],[31.0,"raiders-landing-stage-bg-landing-parts24"],[32.0,"raiders-landing-stage-bg-landing-parts25"],[33.0,"raiders-landing-stage-bg-landing-parts26"],[34.0,"raiders-landing-stage-bg-landing-parts27"],[35.0,"raiders-landing-stage-bg-landing-parts28"],[36.0,"raiders-landing-stage-bg-landing-parts29"],[37.0,"raiders-landing-stage-bg-landing-parts30"]]],"Wind01":[36,[[0.0,"raiders-landing-stage-bg-landing-wind01-00"],[9.0,"raiders-landing-stage-bg-landing-wind01-01"],[18.0,"raiders-landing-stage-bg-landing-wind01-02"],[27.0,"raiders-landing-stage-bg-landing-wind01-03"]]],"Wind02":[36,[[0.0,"raiders-landing-stage-bg-landing-wind02-00"],[9.0,"raiders-landing-stage-bg-landing-wind02-01"],[18.0,"raiders-landing-stage-bg-landing-wind02-02"],[27.0,"raiders-landing-stage-bg-landing-wind02-03"]]],"Wind03":[36,[[0.0,"raiders-landing-stage-bg-landing-wind03-00"],[9.0,"raiders-landing-stage-bg-landing-wind03-01"],[18.0,"raiders-landing-stage-bg-landing-wind03-02"],[27.0,"raiders-landing-stage-bg-landing-wind03-03"]]],"Wind04":[36,[[0.0,"raiders-landing-stage-bg-landing-wind04-00"],[9.0,"raiders-landing-stage-bg-landing-wind04-01"],[18.0,"raiders-landing-stage-bg-landing-wind04-02"],[27.0,"raiders-landing-stage-bg-landing-wind04-03"]]],"Wind05":[36,[[0.0,"raiders-landing-stage-bg-landing-wind05-00"],[9.0,"raiders-landing-stage-bg-landing-wind05-01"],[18.0,"raiders-landing-stage-bg-landing-wind05-02"],[27.0,"raiders-landing-stage-bg-landing-wind05-03"]]],"Wind06":[36,[[0.0,"raiders-landing-stage-bg-landing-wind06-00"],[9.0,"raiders-landing-stage-bg-landing-wind06-01"],[18.0,"raiders-landing-stage-bg-landing-wind06-02"],[27.0,"raiders-landing-stage-bg-landing-wind06-03"]]],"Wind07":[36,[[0.0,"raiders-landing-stage-bg-landing-wind07-00"],[9.0,"raiders-landing-stage-bg-landing-wind07-01"],[18.0,"raiders-landing-stage-bg-landing-wind07-02"],[27.0,"raiders-landing-stage-bg-landing-wind07-03"]]]}"""
}
