/*
 * Holds the playback positions that RecoveredJugglingRhythm.observe checks. The high list triggers
 * rhythm(true) and the low list triggers rhythm(false).
 */
package com.dalmefen.retrogames

object RecoveredJugglingRhythmData {
    const val SAMPLE_RATE = 48_000
    const val FRAMES = 2_526_963

    val high = intArrayOf(538_838, 557_418, 891_869, 910_450, 966_192, 1_579_352, 1_597_932, 2_229_673, 2_248_254, 2_303_995, 2_322_576, 2_378_318, 2_415_479, 2_452_640)
    val low = intArrayOf(929_030, 947_611, 984_772, 1_003_353, 2_266_834, 2_285_415, 2_341_157, 2_359_737, 2_471_221, 2_489_801)
}
