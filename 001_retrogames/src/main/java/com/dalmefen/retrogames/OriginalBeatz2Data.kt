/*
 * Lazily parses the pipe-separated song and chart rows from OriginalBeatz2Tables into typed
 * records, then resolves a song index and difficulty to its chart. Song rows reference charts by
 * name in their normal and extreme fields, and the chart map is keyed by each chart row's first
 * field. Every row must split into exactly six fields, or require throws on first access.
 */
package com.dalmefen.retrogames

/** Song and chart tables parsed from pipe-separated rows. */
object OriginalBeatz2Data {
  const val titleId = "0100F8F0000A2000"
  const val version = 0
  const val archiveSha256 = "57555bc26e48f408ea7b47873c3927e4150eb9d7abebbfc59c14be2618fb1a0d"

  data class Song(
    val sourceIndex: Int,
    val stream: String,
    val dance: String,
    val normalChart: String,
    val extremeChart: String,
    val rawDelay: Int?,
    val amiiboSaveDataIndex: Int?,
  )

  data class Chart(
    val name: String,
    val rawEndNote: Int,
    val notesDownL: List<Int>,
    val notesDownR: List<Int>,
    val notesUpL: List<Int>,
    val notesUpR: List<Int>,
  ) {
    val lanes: List<List<Int>>
      get() = listOf(notesDownL, notesDownR, notesUpL, notesUpR)
    /**
     * Counts the notes across all four lanes.
     */
    val eventCount: Int
      get() = lanes.sumOf(List<Int>::size)
  }

  val songs: List<Song> by lazy {
    OriginalBeatz2Tables.songRows.mapIndexed { index, row ->
      val f = row.split('|')
      // split keeps empty fields, so a blank delay or amiibo field still counts and toIntOrNull
      // turns it into null.
      require(f.size == 6)
      Song(
        index, f[0], f[1], f[2], f[3], f[4].toIntOrNull(), f[5].toIntOrNull(),
      )
    }
  }

  val charts: Map<String, Chart> by lazy {
    OriginalBeatz2Tables.chartRows.associate { row ->
      val f = row.split('|')
      require(f.size == 6)
      // The empty check is needed because "".split(',') gives [""], and toInt would throw on that.
      fun lane(i: Int) = if (f[i].isEmpty()) emptyList() else f[i].split(',').map(String::toInt)
      // If two rows share a name, associate keeps the later one.
      f[0] to Chart(f[0], f[1].toInt(), lane(2), lane(3), lane(4), lane(5))
    }
  }

  fun chart(songIndex: Int, extreme: Boolean): Chart {
    val song = songs[songIndex]
    // getValue throws if the chart name is absent, and songs[songIndex] throws if the index is out
    // of range.
    return charts.getValue(if (extreme) song.extremeChart else song.normalChart)
  }
}
