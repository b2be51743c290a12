/*
 * Re-simulates a submitted replay tape to confirm a claimed score. verify first checks the tape's
 * size, version, game, seed, score, frame count and every event row's shape and value ranges. It
 * then builds a fresh game from the seed and steps it 1/120 s per frame, applying each event
 * before the step of its frame. After each event and step, collectRecords appends finished runs to
 * a list. The run at resultIndex must match the submitted score and a mode string built from the
 * game and starting stage; any mismatch throws IllegalArgumentException.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object OnlineReplayVerifier {
    const val VERSION = "retrogames-replay-v1"
    const val MAX_JSON_CHARS = 200_000
    const val MAX_EVENTS = 4_000
    /**
     * 216,000 frames; at one 1/120 s step per frame this allows 1,800 seconds of play.
     */
    const val MAX_FRAMES = 3_600 * 60

    /**
     * resultIndex always equals this entry's position in the completed list, because it is taken
     * from completed.size just before the append.
     */
    data class Result(
        val score: Int,
        val startingStage: Int,
        val stage: Int,
        val cleared: Boolean,
        val resultIndex: Int,
    )

    fun verify(
        tape: JsonObject,
        gameId: String,
        seed: Int,
        score: Int,
        mode: String,
    ): Result {
        /**
         * Serializes the whole tape, so the size cap is checked before any field is read.
         */
        if (tape.toString().length > MAX_JSON_CHARS) {
            throw IllegalArgumentException("Replay exceeds size limit")
        }
        if (tape["version"]?.jsonPrimitive?.content != VERSION) {
            throw IllegalArgumentException("Unsupported replay version")
        }
        if (gameId !in setOf("flappyBird", "squidJump") ||
            tape["game"]?.jsonPrimitive?.content != gameId
        ) {
            throw IllegalArgumentException("Unsupported replay game")
        }
        if (tape.integer("seed") != seed || tape.integer("score") != score) {
            throw IllegalArgumentException("Replay metadata differs")
        }
        val frames = tape.integer("frames")
        val resultIndex = tape.integer("resultIndex")
        if (frames !in 1..MAX_FRAMES || resultIndex !in 0..100) {
            throw IllegalArgumentException("Replay duration or result index is invalid")
        }
        val events = (tape["events"] as? JsonArray)
            ?: throw IllegalArgumentException("Replay events required")
        if (events.size > MAX_EVENTS) throw IllegalArgumentException("Too many replay events")
        /**
         * Events must be in nondecreasing frame order within 0..frames; several events may share
         * one frame.
         */
        var previous = 0
        val validated = events.map { element ->
            val row = element as? JsonArray ?: throw IllegalArgumentException("Replay event must be an array")
            // The 2..6 bound guarantees that indices 0 and 1 exist before they are read below.
            if (row.size !in 2..6) throw IllegalArgumentException("Replay event shape is invalid")
            val at = row.integer(0)
            val kind = row.integer(1)
            if (at !in previous..frames || kind !in 0..7) {
                throw IllegalArgumentException("Replay event order is invalid")
            }
            previous = at
            // Row length per kind: held input carries x and mask, press and release carry an
            // action index, kind 4 carries two coordinates, kind 5 carries four values, and kinds
            // 3, 6 and 7 carry nothing.
            val expected = when (kind) {
                0 -> 4
                1, 2 -> 3
                3 -> 2
                4 -> 4
                6, 7 -> 2
                else -> 6
            }
            if (row.size != expected) throw IllegalArgumentException("Replay event arity is invalid")
            if ((kind == 1 || kind == 2) &&
                row.integer(2) !in Action.entries.indices
            ) {
                throw IllegalArgumentException("Unknown replay action")
            }
            if (kind == 0) {
                if (gameId != "squidJump" || row.integer(3) !in 0..15) {
                    throw IllegalArgumentException("Invalid held input")
                }
                val x = row[2] as? JsonPrimitive
                if (x == null || x.isString || x.floatOrNull?.takeIf {
                    it.isFinite() && it in -1f..1f
                } == null) {
                    throw IllegalArgumentException("Invalid steering input")
                }
            }
            // Only a kind-5 row reaches indices 4 and 5, so only its last two values must be
            // positive.
            if (kind == 4 || kind == 5) {
                for (index in 2 until row.size) {
                    val value = row[index] as? JsonPrimitive
                    val number = value?.floatOrNull
                    if (value == null || value.isString ||
                        number == null || !number.isFinite() ||
                        number !in -10_000f..10_000f ||
                        (index >= 4 && number <= 0f)
                    ) {
                        throw IllegalArgumentException("Invalid tap coordinates")
                    }
                }
            }
            // require also throws IllegalArgumentException, but without a message.
            require(kind != 6 || gameId == "flappyBird")
            require(kind != 7 || gameId == "squidJump")
            row
        }

        /**
         * Storage, settings, game and input are all created inside this call, so no simulation
         * state is shared between calls.
         */
        val storage = MemoryStorage()
        val settings = Settings(storage)
        val game = if (gameId == "flappyBird") FlappyGame(settings, seed) else JumpGame(settings, seed)
        val input = Input()
        input.deadzone = 0f
        val completed = mutableListOf<Result>()
        var startingStage = 1
        var recordedFailure = false
        /**
         * Each JumpGame record becomes a Result, and startingStage then moves to the current
         * stage. A game-over Result is added once per stretch of over frames: recordedFailure
         * blocks repeats and is reset only when the game is no longer over.
         */
        fun collectRecords() {
            if (game is JumpGame) {
                game.drainRecords().forEach { result ->
                    completed += Result(
                        result.score,
                        startingStage,
                        result.stage,
                        result.cleared,
                        completed.size,
                    )
                    startingStage = game.stage
                }
            }
            if (!game.over) {
                recordedFailure = false
            } else if (!recordedFailure) {
                completed += Result(
                    game.score,
                    startingStage,
                    (game as? JumpGame)?.stage ?: 1,
                    // presentation state 4 marks a cleared run
                    (game as? JumpGame)?.presentation?.state == 4,
                    completed.size,
                )
                recordedFailure = true
            }
            game.drainFeedback()
        }
        var eventIndex = 0
        for (at in 0..frames) {
            while (eventIndex < validated.size && validated[eventIndex].integer(0) == at) {
                val row = validated[eventIndex++]
                when (row.integer(1)) {
                    0 -> {
                        input.clear()
                        input.deadzone = 0f
                        input.stickX = row.number(2)
                        val mask = row.integer(3)
                        // Bit n selects the nth action, so mask 5 (bits 0 and 2) holds A and L.
                        listOf(Action.A, Action.B, Action.L, Action.R).forEachIndexed { bit, action ->
                            if (mask and (1 shl bit) != 0) input.held += action
                        }
                    }

                    1 -> game.press(Action.entries[row.integer(2)])
                    2 -> game.release(Action.entries[row.integer(2)])
                    3 -> game.cancelInput()
                    4 -> game.tap(row.number(2), row.number(3))
                    5 -> when (game) {
                        is FlappyGame -> game.tapViewport(
                            row.number(2),
                            row.number(3),
                            row.number(4),
                            row.number(5),
                        )

                        is JumpGame -> game.tapViewport(
                            row.number(2),
                            row.number(3),
                            row.number(4),
                            row.number(5),
                        )
                    }

                    6 -> {
                        // The cast holds because validation allows kind 6 only for flappyBird.
                        if (!(game as FlappyGame).usesMenuTouch) {
                            throw IllegalArgumentException("Restart unavailable during active flight")
                        }
                        game.restartRound()
                    }

                    7 -> {
                        if (!game.over) {
                            throw IllegalArgumentException("Checkpoint continuation requires a finished run")
                        }
                        (game as JumpGame).continueFromCheckpoint()
                        // The continued run counts from the checkpoint stage, which later feeds
                        // the mode string.
                        startingStage = game.stage
                    }
                }
                collectRecords()
            }
            if (at < frames) {
                game.update(1f / 120f, input)
                collectRecords()
            }
        }
        val result = completed.getOrNull(resultIndex)
            ?: throw IllegalArgumentException("Replay does not contain a completed run")
        if (result.score != score) throw IllegalArgumentException("Replayed score differs from submitted score")
        /**
         * For squidJump the mode embeds the starting stage, so a run starting at stage 3 must be
         * submitted with a mode ending in start3.
         */
        val expectedMode = if (gameId == "flappyBird") {
            "android-1.3-original-v1"
        } else {
            "v272-jump-scoring-v2-start${result.startingStage}"
        }
        if (mode != expectedMode) {
            throw IllegalArgumentException("Replay belongs to a different mode or starting stage")
        }
        return result
    }

    private fun JsonObject.integer(name: String): Int {
        val primitive = this[name] as? JsonPrimitive
        // Quoted numbers such as "5" and non-integers such as 1.5 both fail here.
        return primitive?.takeIf { !it.isString }?.intOrNull
            ?: throw IllegalArgumentException("Replay integer required")
    }

    private fun JsonArray.integer(index: Int): Int {
        val primitive = this[index] as? JsonPrimitive
        return primitive?.takeIf { !it.isString }?.intOrNull
            ?: throw IllegalArgumentException("Replay integer required")
    }

    /**
     * Unlike integer, this does not reject string primitives; callers rely on the checks during
     * validation.
     */
    private fun JsonArray.number(index: Int): Float =
        this[index].jsonPrimitive.float
}
