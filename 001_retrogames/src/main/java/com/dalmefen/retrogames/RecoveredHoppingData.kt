/*
 * Holds fixed tuning tables as read-only values in a single object: an ordered list of phases, a
 * table of enemy kinds, and three sets of animation clip tables. Nothing here computes anything.
 * The weights keys in each phase use the same type codes that appear in enemies. Each clip table
 * is split across three parallel collections that line up by index, so a change to one collection
 * needs the same change at the same position in its two partners.
 */
package com.dalmefen.retrogames

/**
 * As a Kotlin object, one shared instance holds these lists, built once on first access.
 */
object RecoveredHoppingData {
    /**
     * Every phase field is a plain value. In phases, goldProbability is 0.0 in the first four
     * entries and between 1.0 and 10.0 afterwards, and bothSides is true from the fifth entry
     * onward.
     */
    data class Phase(
        val deliveries: Int,
        val enemyMaximum: Int,
        val altitudeMaxima: List<Int>,
        val weights: Map<Int, Int>,
        val goldProbability: Float,
        val goldGuarantee: Int,
        val intervalCoefficient: Float,
        val bothSides: Boolean,
        val coinMaximum: Int,
        val coinInterval: Int
    )

    /**
     * In enemies, altitude takes only the values 0, 1 or 2, which matches the three entries that
     * every altitudeMaxima list carries.
     */
    data class Enemy(
        val type: Int,
        val altitude: Int,
        val velocity: Float,
        val offset: Float
    )

    /**
     * There are seventeen phases in order. enemyMaximum never drops from one entry to the next,
     * and intervalCoefficient never rises, going from 1.0 down to 0.05. The last entry is the only
     * one with deliveries of 0. The weights values are not normalised: in the fifth phase they sum
     * to 6, with type 23 holding 4 of them.
     */
    val phases = listOf(
        Phase(deliveries = 1, enemyMaximum = 1, altitudeMaxima = listOf(1, 0, 0), weights = mapOf(26 to 1, 23 to 1), goldProbability = 0.0f, goldGuarantee = 1800, intervalCoefficient = 1.0f, bothSides = false, coinMaximum = 5, coinInterval = 80),
        Phase(deliveries = 3, enemyMaximum = 2, altitudeMaxima = listOf(1, 0, 1), weights = mapOf(26 to 1, 23 to 1), goldProbability = 0.0f, goldGuarantee = 1800, intervalCoefficient = 1.0f, bothSides = false, coinMaximum = 5, coinInterval = 80),
        Phase(deliveries = 8, enemyMaximum = 2, altitudeMaxima = listOf(2, 0, 1), weights = mapOf(26 to 1, 23 to 1), goldProbability = 0.0f, goldGuarantee = 1800, intervalCoefficient = 1.0f, bothSides = false, coinMaximum = 5, coinInterval = 80),
        Phase(deliveries = 10, enemyMaximum = 3, altitudeMaxima = listOf(2, 1, 1), weights = mapOf(26 to 1, 23 to 1), goldProbability = 0.0f, goldGuarantee = 1200, intervalCoefficient = 1.0f, bothSides = false, coinMaximum = 5, coinInterval = 70),
        Phase(deliveries = 10, enemyMaximum = 3, altitudeMaxima = listOf(2, 1, 1), weights = mapOf(26 to 1, 23 to 4, 30 to 1), goldProbability = 10.0f, goldGuarantee = 1500, intervalCoefficient = 1.0f, bothSides = true, coinMaximum = 5, coinInterval = 70),
        Phase(deliveries = 12, enemyMaximum = 4, altitudeMaxima = listOf(2, 1, 2), weights = mapOf(26 to 1, 23 to 4, 30 to 1), goldProbability = 10.0f, goldGuarantee = 1500, intervalCoefficient = 1.0f, bothSides = true, coinMaximum = 5, coinInterval = 70),
        Phase(deliveries = 12, enemyMaximum = 4, altitudeMaxima = listOf(2, 2, 2), weights = mapOf(26 to 1, 23 to 4, 30 to 2), goldProbability = 10.0f, goldGuarantee = 1500, intervalCoefficient = 1.0f, bothSides = true, coinMaximum = 5, coinInterval = 60),
        Phase(deliveries = 12, enemyMaximum = 5, altitudeMaxima = listOf(3, 2, 2), weights = mapOf(26 to 3, 2 to 1, 23 to 4, 30 to 2), goldProbability = 10.0f, goldGuarantee = 1500, intervalCoefficient = 0.7f, bothSides = true, coinMaximum = 5, coinInterval = 60),
        Phase(deliveries = 15, enemyMaximum = 5, altitudeMaxima = listOf(3, 3, 2), weights = mapOf(26 to 2, 2 to 1, 23 to 4, 30 to 1), goldProbability = 10.0f, goldGuarantee = 1500, intervalCoefficient = 0.7f, bothSides = true, coinMaximum = 5, coinInterval = 60),
        Phase(deliveries = 15, enemyMaximum = 6, altitudeMaxima = listOf(3, 3, 2), weights = mapOf(26 to 2, 2 to 1, 23 to 4, 30 to 1), goldProbability = 7.5f, goldGuarantee = 1500, intervalCoefficient = 0.5f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 20, enemyMaximum = 6, altitudeMaxima = listOf(4, 3, 2), weights = mapOf(26 to 1, 2 to 1, 23 to 3, 30 to 1), goldProbability = 7.5f, goldGuarantee = 1500, intervalCoefficient = 0.35f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 30, enemyMaximum = 7, altitudeMaxima = listOf(4, 3, 2), weights = mapOf(26 to 1, 2 to 1, 23 to 3, 30 to 2), goldProbability = 5.0f, goldGuarantee = 1800, intervalCoefficient = 0.25f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 30, enemyMaximum = 7, altitudeMaxima = listOf(4, 3, 2), weights = mapOf(26 to 1, 2 to 2, 23 to 3, 30 to 2), goldProbability = 5.0f, goldGuarantee = 1800, intervalCoefficient = 0.25f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 50, enemyMaximum = 8, altitudeMaxima = listOf(4, 3, 2), weights = mapOf(26 to 1, 2 to 2, 23 to 1, 30 to 1), goldProbability = 5.0f, goldGuarantee = 2700, intervalCoefficient = 0.25f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 80, enemyMaximum = 9, altitudeMaxima = listOf(4, 3, 2), weights = mapOf(26 to 1, 2 to 2, 23 to 1, 30 to 1), goldProbability = 2.0f, goldGuarantee = 2700, intervalCoefficient = 0.2f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 50, enemyMaximum = 12, altitudeMaxima = listOf(6, 3, 3), weights = mapOf(26 to 4, 2 to 1, 23 to 4, 30 to 1), goldProbability = 1.0f, goldGuarantee = 3600, intervalCoefficient = 0.1f, bothSides = true, coinMaximum = 6, coinInterval = 60),
        Phase(deliveries = 0, enemyMaximum = 13, altitudeMaxima = listOf(6, 3, 3), weights = mapOf(26 to 2, 2 to 3, 23 to 2, 30 to 3), goldProbability = 1.0f, goldGuarantee = 3600, intervalCoefficient = 0.05f, bothSides = true, coinMaximum = 6, coinInterval = 60)
    )

    /**
     * There are six entries. Types 23 and 30 each appear twice, at altitude 1 and at altitude 2,
     * with the higher velocity at altitude 2. Types 2 and 26 appear once each, at altitude 0. Type
     * 2 is the only entry with offset 0.0.
     */
    val enemies = listOf(
        Enemy(type = 2, altitude = 0, velocity = 6.5f, offset = 0.0f),
        Enemy(type = 26, altitude = 0, velocity = 2.2f, offset = 40.0f),
        Enemy(type = 23, altitude = 1, velocity = 2.7f, offset = 55.0f),
        Enemy(type = 30, altitude = 1, velocity = 4.6f, offset = 55.0f),
        Enemy(type = 23, altitude = 2, velocity = 3.3f, offset = 55.0f),
        Enemy(type = 30, altitude = 2, velocity = 5.3f, offset = 55.0f)
    )

    /**
     * Order matters here: robotDurations and robotLoops line up with these names by index, so
     * inserting a name shifts every later pairing.
     */
    val robotClipNames = listOf(
        "Damage",
        "Muteki",
        "TypeGold",
        "GoldEndLoop",
        "JumpUp",
        "JumpDown",
        "Landing",
        "Move",
        "Bounce",
        "TypeTexture"
    )
    /**
     * Ten durations, one for each name in robotClipNames at the same index; for example, Muteki at
     * index 1 gets 140.
     */
    val robotDurations = intArrayOf(24, 140, 1, 15, 1, 1, 6, 15, 6, 2)
    /**
     * Only GoldEndLoop and Move, at indices 3 and 7, are marked true.
     */
    val robotLoops = booleanArrayOf(false, false, false, true, false, false, false, true, false, false)

    /**
     * squidDurations and squidLoops pair with these seven names by index.
     */
    val squidClipNames = listOf(
        "Damage",
        "Muteki",
        "FallRecovery",
        "TypeGold",
        "GoldEndLoop",
        "JumpType",
        "GoldLoop"
    )
    /**
     * FallRecovery at index 2 has the largest duration, 180.
     */
    val squidDurations = intArrayOf(96, 90, 180, 1, 15, 1, 23)
    /**
     * GoldEndLoop and GoldLoop are the only entries marked true.
     */
    val squidLoops = booleanArrayOf(false, false, false, false, true, false, true)

    /**
     * enemyDurations and enemyLoops pair with these ten names by index.
     */
    val enemyClipNames = listOf(
        "TypeDirection",
        "TypeSake",
        "Move",
        "MoveLeg",
        "Rotate",
        "StepGround",
        "CrushSmall",
        "CrushLeg",
        "StepFly",
        "TypeGold"
    )
    /**
     * Durations follow enemyClipNames order; for example, MoveLeg at index 3 gets 35.
     */
    val enemyDurations = intArrayOf(1, 3, 23, 35, 31, 11, 29, 19, 15, 1)
    /**
     * Move, MoveLeg and Rotate, at indices 2 to 4, are the only entries marked true.
     */
    val enemyLoops = booleanArrayOf(false, false, true, true, true, false, false, false, false, false)
}
