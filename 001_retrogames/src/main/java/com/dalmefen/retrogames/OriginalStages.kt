package com.dalmefen.retrogames

/**
 * Placeholder stage tables built by rule: 25 Racer courses and 30 Ball layouts with the counts and
 * formats RacerGame, BallGame and OriginalBallRules read.
 */
object OriginalStages {
    /**
     * Stage s has 3 + s / 3 rows of [unused, dx, dy, width, item], each 60 units ahead on a
     * 40-unit track. The first row runs straight; later rows weave by s - 1 units, two rows each
     * way. The middle row holds item s % 3. The time allows about twice the full-speed run.
     */
    val races: List<RaceStageData> = (1..25).map { s ->
        val count = 3 + s / 3
        RaceStageData(
            6 + 2 * count,
            .8f + s * .01f,
            List(count) { i ->
                listOf(0f, if (i == 0) 0f else if ((i + 1) / 2 % 2 == 1) s - 1f else 1f - s, 60f, 40f, if (i == count / 2) s % 3f else -1f)
            },
        )
    }

    /**
     * Rows of [count, kind, x0, y0, stepX, stepY, left0, bottom0, right0, top0, boundStepX,
     * boundStepY, speed] in 36-unit cells. Every stage has a floor row of 3 + (s - 1) / 5
     * jellyfish; a rising starfish joins from stage 6, a patrolling urchin from 11, a sunfish from
     * 16 and two gliding jellyfish from 21. The goal is two thirds of the points on court.
     */
    val balls: List<BallStageData> = (1..30).map { s ->
        val jellyfish = 3 + (s - 1) / 5
        val rows = listOfNotNull(
            listOf(jellyfish.toFloat(), 0f, 2f, 0f, 2f, 0f, 2f, 0f, 2f, 0f, 2f, 0f, 0f),
            if (s > 5) listOf(1f, 1f, 9f, 1f, 0f, 0f, 9f, 1f, 9f, 4f, 0f, 0f, 1f) else null,
            if (s > 10) listOf(1f, 2f, 8f, 4f, 0f, 0f, 4f, 4f, 12f, 4f, 0f, 0f, 1.5f) else null,
            if (s > 15) listOf(1f, 3f, 15f, 1f, 0f, 0f, 15f, 1f, 15f, 1f, 0f, 0f, 0f) else null,
            if (s > 20) listOf(2f, 0f, 4f, 2f, 6f, 0f, 3f, 2f, 6f, 2f, 6f, 0f, 1f) else null,
        )
        val points = rows.sumOf { it[0].toInt() * OriginalBallRules.points(it[1].toInt()) }
        BallStageData((points * 2 + 2) / 3, rows)
    }
}

/**
 * Walls for each Racer course, built from its rows: a 20-unit start grid, one section per row
 * (miter-joined, so neighbouring sections share their edges), a 10-unit finish section and a
 * 60-unit run-off. Each row is leftStart, leftEnd, rightStart, rightEnd as Float bit patterns.
 */
val originalRacerWallBits: List<String> = OriginalStages.races.map { race ->
    val points = mutableListOf(RacerVector(0f, -20f), RacerVector(0f, 0f))
    race.rows.forEach { points += points.last() + RacerVector(it[1], it[2]) }
    val last = points.last() - points[points.lastIndex - 1]
    val ahead = last * (1f / last.length)
    points += points.last() + ahead * 10f
    points += points.last() + ahead * 60f
    val half = race.rows.first()[3] / 2f
    // The offset at each point runs along the summed left normals, lengthened to keep the width.
    val sides = points.indices.map { i ->
        val before = points[i] - points[maxOf(i - 1, 0)]
        val after = points[minOf(i + 1, points.lastIndex)] - points[i]
        fun normal(v: RacerVector) = if (v.length == 0f) v else RacerVector(-v.y, v.x) * (1f / v.length)
        val incoming = if (i == 0) normal(after) else normal(before)
        val sum = incoming + (if (i == points.lastIndex) incoming else normal(after))
        val offset = sum * (half / (sum dot incoming))
        points[i] + offset to points[i] - offset
    }
    (0 until points.lastIndex).joinToString(";") { i ->
        listOf(sides[i].first, sides[i + 1].first, sides[i].second, sides[i + 1].second)
            .flatMap { listOf(it.x, it.y) }.joinToString(",") { it.toRawBits().toString() }
    }
}
