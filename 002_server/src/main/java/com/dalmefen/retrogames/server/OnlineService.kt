/*
 * Runs a single-process game backend that answers JSON requests through one synchronized handle
 * method. It issues device identities, records arcade scores with optional replay checks, pairs
 * players through a queue, and hosts two-seat board rooms whose matches the server itself plays
 * out. All state lives in in-memory maps that are rebuilt from one SQLite row at construction and
 * rewritten in full by persist after each change, while checked replays go to a separate
 * append-only table. Every request passes the storage-failure check, then body validation, then
 * cleanup of expired queue entries, timed-out matches and idle rooms, before it is dispatched on
 * route and method. Rooms are inner objects that reach back into the service's matches, queues,
 * identities and clock.
 */
package com.dalmefen.retrogames.server

import com.dalmefen.retrogames.OnlineCardsSession
import com.dalmefen.retrogames.OnlineOmokSession
import com.dalmefen.retrogames.OnlineReplayVerifier
import com.dalmefen.retrogames.OnlineSession
import com.dalmefen.retrogames.OnlineTableturfSession
import com.dalmefen.retrogames.OriginalTableturfBoards
import com.dalmefen.retrogames.OriginalTableturfData
import com.dalmefen.retrogames.TableturfDeckLibrary
import com.dalmefen.retrogames.array
import com.dalmefen.retrogames.bool
import com.dalmefen.retrogames.int
import com.dalmefen.retrogames.long
import com.dalmefen.retrogames.objectAt
import com.dalmefen.retrogames.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.sql.DriverManager
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The clock is injected, so every timestamp, rate window, presence check and timeout in the class
 * reads the same source. Tests can therefore move time forward without waiting.
 */
class OnlineService(db: Path, private val now: () -> Long = { System.currentTimeMillis() }) : AutoCloseable {
    private val random = SecureRandom()
    // One connection serves every call; handle and close are both synchronized, so statements from
    // different requests never interleave on it.
    private val connection = DriverManager.getConnection("jdbc:sqlite:${db.toAbsolutePath()}")
    // Keyed by playerId. Each record holds the nickname, the creation time and the hex SHA-256
    // digest of the bearer token; the token itself is never stored.
    private val identities = mutableMapOf<String, JsonObject>()
    // Keyed by "playerId:runId". Records never carry the replay body, which waits in
    // pendingReplays until it is written, but they keep the original request for retry comparison.
    private val scores = mutableMapOf<String, JsonObject>()
    // One entry per finished room round, keyed "roomCode:round". These entries are the only source
    // of board-game leaderboards.
    private val matches = mutableMapOf<String, JsonObject>()
    // Replay JSON text keyed like scores and waiting for the next persist to reach replay_archive.
    // It is emptied only after a successful commit.
    private val pendingReplays = mutableMapOf<String, String>()
    private val rooms = mutableMapOf<String, Room>()
    // Keyed by playerId. An entry holds game, normalized options and the last poll time "at", and
    // gains a "room" code once the player is paired.
    private val queues = mutableMapOf<String, JsonObject>()
    // Maps a rate-limit key to the pair (window start time, requests counted in that window).
    private val limits = mutableMapOf<String, Pair<Long, Int>>()
    // Set on any persist failure and never cleared, so handle refuses every later request with
    // 503, because memory may now hold changes the database lacks.
    private var storageFailed = false
    // Time of the last presence-only save, used to throttle the writes made by room GET polling.
    private var presenceSavedAt = 0L
    // Only these games accept score submissions, and the arcade leaderboard refuses any other
    // game.
    private val arcade = setOf("squidJump", "squidRacer", "squidball", "squidBeatz", "squidBeatz2", "mining", "hopping", "juggling", "landing", "flappyBird", "plinko")
    // Only these games can have rooms, and their leaderboards are computed from server-recorded
    // matches.
    private val boardGames = setOf("omok", "matchCards", "tableturf")

    init {
        // WAL journaling with synchronous=FULL makes each commit durable before persist returns.
        connection.createStatement().use {
            it.execute("PRAGMA journal_mode=WAL")
            it.execute("PRAGMA synchronous=FULL")
            // The CHECK(id=1) constraint holds the table to a single row that contains the whole
            // service state.
            it.execute("CREATE TABLE IF NOT EXISTS service_state (id INTEGER PRIMARY KEY CHECK(id=1), json TEXT NOT NULL)")
            // Archived replays are stored once per run key, along with a SHA-256 of the exact JSON
            // text.
            it.execute("CREATE TABLE IF NOT EXISTS replay_archive (run_key TEXT PRIMARY KEY, sha256 TEXT NOT NULL, json TEXT NOT NULL)")
        }
        // Null on first start, when the table has no row yet, and the service then begins empty.
        val loaded = connection.createStatement().use { statement ->
            statement.executeQuery("SELECT json FROM service_state WHERE id=1").use { result ->
                if (result.next()) result.getString(1) else null
            }
        }
        loaded?.let { load(codec.parseToJsonElement(it).jsonObject) }
        // load moves any replay object found inside a stored score record into pendingReplays.
        // Persisting at once archives those replays and rewrites the state row without them.
        if (pendingReplays.isNotEmpty()) persist()
    }

    // Rebuilds the maps from the saved document. If a key repeats, the later entry overwrites the
    // earlier one.
    private fun load(data: JsonObject) {
        data.array("identities").forEach { identities[it.jsonObject.text("playerId")] = it.jsonObject }
        data.array("scores").forEach {
            val record = it.jsonObject
            // Uses the same "playerId:runId" form that handle builds, so a resubmitted run finds
            // its restored record.
            val key = record.text("playerId") + ":" + record.text("runId")
            (record["replay"] as? JsonObject)?.let { replay -> pendingReplays[key] = replay.toString() }
            // The replay field is dropped here, so the in-memory score record matches what handle
            // itself stores.
            scores[key] = JsonObject(record.filterKeys { field -> field != "replay" })
        }
        data.array("matches").forEach {
            val match = it.jsonObject
            matches[match.text("matchId")] = match
        }
        data.array("rooms").forEach {
            // Constructing a Room from its saved data also rebuilds a started match by replaying
            // the recorded events.
            val room = Room(it.jsonObject)
            rooms[room.code] = room
        }
    }

    // Writes the entire state as one JSON document, including every room's receipts and event log,
    // and archives pending replays. Both happen in one transaction.
    private fun persist() {
        val data = obj(
            "version" to 1,
            "identities" to identities.values,
            "scores" to scores.values,
            "matches" to matches.values,
            "rooms" to rooms.values.map(Room::data),
        )
        // Autocommit is turned off so the state row and the archive rows commit or roll back
        // together.
        try {
            connection.autoCommit = false
            connection.prepareStatement(
                "INSERT INTO service_state(id,json) VALUES(1,?) ON CONFLICT(id) DO UPDATE SET json=excluded.json",
            ).use {
                it.setString(1, data.toString())
                it.executeUpdate()
            }
            // DO NOTHING keeps the first replay archived for a run key and silently skips later
            // ones.
            connection.prepareStatement(
                "INSERT INTO replay_archive(run_key,sha256,json) VALUES(?,?,?) ON CONFLICT(run_key) DO NOTHING",
            ).use { statement ->
                pendingReplays.forEach { (key, replay) ->
                    statement.setString(1, key)
                    statement.setString(2, hash(replay))
                    statement.setString(3, replay)
                    statement.addBatch()
                }
                // Runs even when no replays are pending, in which case the batch is empty.
                statement.executeBatch()
            }
            connection.commit()
            // Cleared only after the commit succeeds, so a failed write leaves the replays queued
            // in memory.
            pendingReplays.clear()
        } catch (error: Exception) {
            // A failing rollback is ignored so that the original error is the one rethrown.
            runCatching { connection.rollback() }
            // From here on, handle rejects every request, because the database no longer matches
            // memory.
            storageFailed = true
            throw error
        } finally {
            // Autocommit is restored whether or not the write succeeded.
            connection.autoCommit = true
        }
    }

    // Produces unpadded URL-safe base64 of secure random bytes. For example, 32 bytes give 43
    // characters, 12 bytes give 16 and 16 bytes give 22.
    private fun token(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.let {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it)
    }

    // Returns 64 lowercase hex characters for the SHA-256 of the string's UTF-8 bytes.
    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    // Derives a 256-bit PBKDF2-HMAC-SHA256 key with 120,000 iterations and returns it as padded
    // base64, which is always 44 characters. The room's token string serves as the salt.
    private fun password(value: String, salt: String): String =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(value.toCharArray(), salt.toByteArray(), 120_000, 256))
            .encoded.let { Base64.getEncoder().encodeToString(it) }

    // Hashes the presented bearer and compares it with each stored digest by
    // MessageDigest.isEqual. The scan is linear over all identities, and a miss produces status
    // 401.
    private fun identity(bearer: String): JsonObject {
        val candidate = hash(bearer).toByteArray()
        return identities.values.firstOrNull { MessageDigest.isEqual(it.text("digest").toByteArray(), candidate) }
            ?: throw ApiError(401, "Device identity required")
    }

    // Applies a fixed-window counter. With count 20 and the default 60 s window, a first call at
    // t=0 stores (0,1) and the 20th call stores (0,20) and passes, but the 21st stores (0,21) and
    // is refused with 429. A call at t=60,000 starts a new window at (60000,1). Refused calls
    // still raise the count.
    private fun limit(key: String, count: Int, window: Long = 60_000) {
        val current = now()
        val state = limits[key]?.takeIf { current - it.first < window }?.let { Pair(it.first, it.second + 1) }
            ?: Pair(current, 1)
        limits[key] = state
        demand(state.second <= count, "Please wait before trying again", 429)
        // Pruning happens only once more than 10,000 keys exist, and it drops windows that started
        // over an hour ago.
        if (limits.size > 10_000) limits.entries.removeIf { current - it.value.first > 3_600_000 }
    }

    // Type-checks the known top-level fields only. Missing fields are not required here, and
    // unknown keys pass; room commands restrict their keys separately.
    private fun validate(body: JsonObject) {
        val strings = setOf("nickname", "game", "mode", "password", "runId", "build", "input", "commandId", "action")
        val integers = setOf("score", "seed", "expectedRevision", "index", "turn", "slot", "x", "y", "rotation")
        val booleans = setOf("ready", "special", "pass")
        body.forEach { (key, value) ->
            when {
                key in strings -> demand(value is JsonPrimitive && value.isString, "$key must be a string")
                // Only expectedRevision may exceed the Int range, because room revisions are Long.
                // Every other integer field must fit in an Int, so 3000000000 passes only as
                // expectedRevision.
                key in integers -> demand(
                    value is JsonPrimitive && !value.isString && value.longOrNull != null &&
                        (key == "expectedRevision" || value.intOrNull != null),
                    "$key must be an integer",
                )
                key in booleans -> demand(
                    value is JsonPrimitive && !value.isString && value.booleanOrNull != null,
                    "$key must be a boolean",
                )
                // An options object may hold only strict, cardCount or stage, and any other key is
                // rejected with 400.
                key == "options" -> {
                    demand(value is JsonObject, "options must be an object")
                    value.jsonObject.forEach { (field, option) ->
                        when (field) {
                            "strict" -> demand(
                                option is JsonPrimitive && !option.isString && option.booleanOrNull != null,
                                "strict must be a boolean",
                            )
                            "cardCount", "stage" -> demand(
                                option is JsonPrimitive && !option.isString && option.intOrNull != null,
                                "$field must be an integer",
                            )
                            else -> throw ApiError(400, "Unknown room option")
                        }
                    }
                }
                // Only the shape is checked here: exactly 15 integers. Card legality is checked by
                // TableturfDeckLibrary.valid when a ready or start command carries a deck.
                key == "deck" -> demand(
                    value is JsonArray && value.size == 15 && value.all {
                        it is JsonPrimitive && !it.isString && it.intOrNull != null
                    },
                    "deck must contain 15 card numbers",
                )
                key == "replay" -> demand(value is JsonObject, "replay must be an object")
            }
        }
    }

    // Normalizes room options per game and fills in defaults, so {} and {"cardCount":12} both
    // become {"cardCount":12}. Queue pairing compares these normalized objects for equality.
    private fun options(game: String, body: JsonObject): JsonObject = when (game) {
        "omok" -> obj("strict" to body.bool("strict", true))
        "matchCards" -> obj("cardCount" to body.int("cardCount", 12).also { demand(it in listOf(12, 20, 30), "Choose 12, 20 or 30 cards") })
        "tableturf" -> body.int("stage", 0).also { demand(it in OriginalTableturfBoards.stages.indices, "Unknown stage") }.let { obj("stage" to it) }
        else -> throw ApiError(400, "This game has no live rooms")
    }

    // Builds the label that separates match results for leaderboards. For example, matchCards with
    // 20 cards gives "online-matchCards-20", and omok with strict false gives
    // "online-omok-freestyle".
    private fun boardMode(game: String, options: JsonObject): String = when (game) {
        "omok" -> "online-omok-${if (options.bool("strict", true)) "strict" else "freestyle"}"
        "matchCards" -> "online-matchCards-${options.int("cardCount", 12)}"
        else -> "online-tableturf-stage${options.int("stage")}"
    }

    // These rankings come from completed, server-owned board matches rather than client scores.
    private fun boardLeaderboard(game: String, requestedMode: String): JsonObject {
        // An empty mode falls back to the game's default options, so omok gives
        // "online-omok-strict".
        val mode = requestedMode.ifEmpty { boardMode(game, options(game, obj())) }
        // Each player's array counts [wins, draws, losses].
        val totals = mutableMapOf<String, IntArray>()
        matches.values.filter { it.text("game") == game && it.text("mode") == mode }.forEach { result ->
            result.array("players").forEachIndexed { seat, player ->
                val numbers = totals.getOrPut(player.jsonPrimitive.content) { IntArray(3) }
                // A winner of 3 is a draw for both seats; otherwise only the seat equal to the
                // winner gains a win. With players [A, B] and winner 2, A gets a loss and B gets a
                // win.
                when (result.int("winner")) {
                    3 -> numbers[1]++
                    seat + 1 -> numbers[0]++
                    else -> numbers[2]++
                }
            }
        }
        // Uses competition ranking over the top 100 by wins, with playerId breaking ties. Tied
        // players share a rank and the next rank skips, so wins of 5, 5 and 3 give ranks 1, 1 and
        // 3.
        var rank = 0
        var previous: Int? = null
        val entries = totals.entries
            .sortedWith(compareByDescending<MutableMap.MutableEntry<String, IntArray>> { it.value[0] }.thenBy { it.key })
            .take(100)
            .mapIndexed { index, (player, numbers) ->
                if (previous != numbers[0]) { rank = index + 1; previous = numbers[0] }
                // The nickname comes from the current identity record, and getValue throws if that
                // player's identity is absent.
                obj(
                    "rank" to rank,
                    "playerId" to player,
                    "nickname" to identities.getValue(player).text("nickname"),
                    "score" to numbers[0],
                    "wins" to numbers[0],
                    "draws" to numbers[1],
                    "losses" to numbers[2],
                    "played" to numbers.sum(),
                    "verification" to "server_result",
                )
            }
        return obj("game" to game, "mode" to mode, "verification" to "server_result", "entries" to entries)
    }

    // Runs at the start of every request. It drops queue entries not polled for 90 s, lets every
    // room tick, removes rooms idle for 24 h, and persists only if a room changed.
    private fun cleanup() {
        val current = now()
        queues.entries.removeIf { current - it.value.long("at") > 90_000 }
        var changed = false
        // The tick call is placed before || so that every room ticks even after an earlier one
        // reported a change.
        rooms.values.forEach { changed = it.tick(current) || changed }
        rooms.values.filter { current - it.updated > 86_400_000 }.forEach {
            rooms.remove(it.code)
            changed = true
        }
        if (changed) persist()
    }

    // Synchronized, so only one request at a time touches the maps, the rate limits and the
    // connection.
    @Synchronized
    fun handle(
        method: String,
        path: String,
        body: JsonObject = obj(),
        bearer: String = "",
        query: Map<String, String> = emptyMap(),
        remote: String = "local",
    ): JsonObject {
        // This check comes before everything else, so even health checks fail once storage has
        // failed.
        demand(!storageFailed, "Storage unavailable; service restart required", 503)
        validate(body)
        // Cleanup runs even for unauthenticated and health requests, so timeouts advance whenever
        // any traffic arrives.
        cleanup()
        // The route is normalized, so "/api/v1/me/" and "/v1/me" both become "/v1/me".
        val route = path.removePrefix("/api").removeSuffix("/")
        // Health is the only route that needs neither a body nor an identity.
        if (route == "/health") return obj(
            "ok" to true,
            "protocolVersion" to 1,
            "gameplayAvailable" to true,
            "service" to "retrogames-private-v1",
            "replayGames" to listOf("flappyBird", "squidJump"),
            "verifier" to "retrogames-replay-v1",
        )
        if (route == "/v1/identities" && method == "POST") {
            // Identity creation is limited per remote address to 120 per hour, because no player
            // exists yet to key the limit on.
            limit("identity:$remote", 120, 3_600_000)
            demand(identities.size < 10_000, "Identity capacity reached", 503)
            val nickname = body.text("nickname").trim()
            demand(nickname.length in 1..24 && nickname.none(Char::isISOControl), "Nickname must have 1–24 printable characters")
            // The plain token is returned only in this response, and the service stores just its
            // hash.
            val plainToken = token(32)
            val playerId = token(12)
            identities[playerId] = obj("playerId" to playerId, "nickname" to nickname, "digest" to hash(plainToken), "created" to now())
            persist()
            return obj("playerId" to playerId, "nickname" to nickname, "token" to plainToken)
        }
        // Every route below needs a matching bearer and shares a limit of 300 requests per minute
        // per player.
        val player = identity(bearer)
        val playerId = player.text("playerId")
        limit("request:$playerId", 300)

        if (route == "/v1/catalog" && method == "GET") return obj(
            "protocolVersion" to 1,
            "ruleset" to "retrogames-port-v1",
            "arcade" to arcade.toList(),
            "rooms" to boardGames.toList(),
            "verification" to "submitted",
            "replayGames" to listOf("flappyBird", "squidJump"),
            "verifier" to "retrogames-replay-v1",
            "boardVerification" to "server_result",
        )
        if (route == "/v1/me" && method == "GET") return obj(
            "playerId" to playerId,
            "nickname" to player.text("nickname"),
            "rooms" to rooms.values.filter { playerId in it.members }.map { it.code },
        )
        if (route == "/v1/me" && method == "POST") {
            limit("profile:$playerId", 20)
            val nickname = body.text("nickname").trim()
            demand(nickname.length in 1..24 && nickname.none(Char::isISOControl), "Nickname must have 1–24 printable characters")
            // Replaces only the nickname field. Stored score records keep the nickname they had
            // when submitted, but both leaderboards show the current one.
            identities[playerId] = JsonObject(player + ("nickname" to JsonPrimitive(nickname)))
            persist()
            return obj("playerId" to playerId, "nickname" to nickname)
        }

        // Submission is idempotent by runId: an identical retry returns the stored record, and a
        // different result under the same runId gets 409.
        if (route == "/v1/scores" && method == "POST") {
            limit("score:$playerId", 30)
            val runId = body.text("runId")
            val game = body.text("game")
            val mode = body.text("mode")
            // isLetterOrDigit accepts Unicode letters and digits as well as ASCII ones.
            demand(runId.length in 1..80 && runId.all { it.isLetterOrDigit() || it in "-_." }, "Invalid run ID")
            demand(game in arcade, "Unknown arcade game")
            demand(mode.length in 1..220 && mode.none(Char::isISOControl), "Invalid mode")
            val score = body["score"]?.jsonPrimitive?.intOrNull ?: throw ApiError(400, "Integer score required")
            demand(score >= 0, "Score must be nonnegative")
            val input = body.text("input", "mixed")
            demand(input in setOf("touch", "gyro", "controller", "keyboard", "mixed"), "Invalid input method")
            val replay = body["replay"] as? JsonObject
            val key = "$playerId:$runId"
            // The request records every submitted input, with the replay reduced to its hash and
            // build cut to 120 characters. A retry must match all of these to be accepted as the
            // same run.
            val request = obj("runId" to runId, "game" to game, "mode" to mode, "score" to score, "seed" to body.int("seed"), "input" to input, "build" to body.text("build").take(120), "replaySha256" to replay?.toString()?.let(::hash))
            scores[key]?.let {
                demand(it.objectAt("request") == request, "Run ID already used for a different result", 409)
                // The early return happens before the capacity and replay-rate checks, so retries
                // of existing runs pass those checks.
                return JsonObject(it.filterKeys { field -> field != "replay" && field != "request" })
            }
            demand(scores.size < 100_000, "Records capacity reached", 503)
            var verified: OnlineReplayVerifier.Result? = null
            var reason = "No replay supplied"
            // A replay that fails verification does not reject the score; the record is kept as
            // "submitted" with the failure reason.
            if (replay != null) {
                // Replay verification has its own tighter limit of 6 per minute.
                limit("replay:$playerId", 6)
                try {
                    verified = OnlineReplayVerifier.verify(replay, game, body.int("seed"), score, mode)
                    reason = "Shared engine recomputed the completed run"
                } catch (error: Exception) {
                    reason = "Replay unsupported, invalid, incomplete, over limit or inconsistent with this result"
                }
            }
            val record = obj(
                "playerId" to playerId,
                "nickname" to player.text("nickname"),
                "runId" to runId,
                "game" to game,
                "mode" to mode,
                "score" to score,
                "seed" to body.int("seed"),
                "input" to input,
                "verification" to if (verified == null) "submitted" else "replay_checked",
                "verificationReason" to reason,
                "verifier" to if (verified == null) null else "retrogames-replay-v1",
                "startingStage" to verified?.startingStage,
                "cleared" to verified?.cleared,
                "at" to now(),
                "request" to request,
            )
            // Only replays that verified are archived; unverified ones are discarded after use.
            if (verified != null && replay != null) pendingReplays[key] = replay.toString()
            scores[key] = record
            persist()
            return JsonObject(record.filterKeys { it != "replay" && it != "request" })
        }

        // Board games go to the match-based ranking. For arcade games the mode must match exactly,
        // so a missing mode matches no records, since stored modes are 1 to 220 characters.
        if (route == "/v1/leaderboard" && method == "GET") {
            val game = query["game"].orEmpty()
            val mode = query["mode"].orEmpty()
            if (game in boardGames) return boardLeaderboard(game, mode)
            demand(game in arcade, "Unknown arcade game")
            val verification = query["verification"] ?: "all"
            demand(verification in setOf("all", "submitted", "replay_checked"), "Unknown verification filter")
            // Keeps each player's best record; maxBy returns the first of equal scores. The result
            // is sorted by score and then playerId, and limited to 100.
            val best = scores.values
                .filter { it.text("game") == game && it.text("mode") == mode && (verification == "all" || it.text("verification") == verification) }
                .groupBy { it.text("playerId") }
                .values
                .map { records -> records.maxBy { it.int("score") } }
                .sortedWith(compareByDescending<JsonObject> { it.int("score") }.thenBy { it.text("playerId") })
                .take(100)
            var rank = 0
            var previous: Int? = null
            return obj("game" to game, "mode" to mode, "verification" to verification, "entries" to best.mapIndexed { index, record ->
                val score = record.int("score")
                // Uses the same competition ranking as the board leaderboard: equal scores share a
                // rank and the following rank skips.
                if (previous != score) { rank = index + 1; previous = score }
                // The request field is removed, and the stored nickname is replaced with the
                // player's current one.
                JsonObject(record.filterKeys { it != "request" && it != "replay" } + ("rank" to JsonPrimitive(rank)) + ("nickname" to JsonPrimitive(identities.getValue(record.text("playerId")).text("nickname"))))
            })
        }

        if (route == "/v1/rooms" && method == "POST") {
            // An empty password creates an open room, and a longer one is hashed with the room's
            // salt.
            limit("room:$playerId", 10)
            val game = body.text("game")
            val options = options(game, body.objectAt("options"))
            val password = body.text("password")
            demand(password.length <= 64, "Password too long")
            // A player already in an unfinished room cannot create another.
            requireAvailable(playerId)
            return createRoom(game, options, playerId, password).also { persist() }.view(playerId)
        }
        if (route == "/v1/queue") {
            // Leaving the queue still returns the paired room, if any, so a client that cancels
            // late learns where it was placed.
            if (method == "DELETE") {
                val room = queues.remove(playerId)?.text("room")?.let(rooms::get)
                return obj("queued" to false, "room" to room?.takeIf { playerId in it.members }?.view(playerId))
            }
            if (method == "POST") {
                limit("queue:$playerId", 20)
                val game = body.text("game")
                val options = options(game, body.objectAt("options"))
                requireAvailable(playerId)
                // The player's own entry is removed first, so a repeated POST replaces it and can
                // never pair with itself.
                queues.remove(playerId)
                // mutableMapOf keeps insertion order, so this picks the earliest-queued waiting
                // player with the same game and identical normalized options.
                val other = queues.entries.firstOrNull {
                    it.key != playerId && it.value.text("game") == game && it.value.objectAt("options") == options && it.value.text("room").isEmpty()
                }
                if (other != null) {
                    // The waiting player becomes host. createRoom removes the host's queue entry,
                    // and the next lines restore both entries with the room code.
                    val room = createRoom(game, options, other.key, "")
                    room.join(playerId, "")
                    // Both players keep entries with the room code, so either one's next poll
                    // returns the room.
                    queues[other.key] = obj("game" to game, "options" to options, "room" to room.code, "at" to now())
                    queues[playerId] = obj("game" to game, "options" to options, "room" to room.code, "at" to now())
                    persist()
                } else queues[playerId] = obj("game" to game, "options" to options, "at" to now())
            }
            // Any other method, and both branches above, falls through to polling. Refreshing "at"
            // restarts the 90 s expiry that cleanup applies.
            val entry = queues[playerId]
            val room = entry?.text("room")?.let(rooms::get)
            if (entry != null) queues[playerId] = JsonObject(entry + ("at" to JsonPrimitive(now())))
            // queued is true only while the player waits without a room.
            return obj("queued" to (entry != null && room == null), "room" to room?.view(playerId))
        }

        // Handles /v1/rooms/{code}, /join and /command. The code is uppercased, so lowercase codes
        // reach the same room.
        val parts = route.split("/").filter(String::isNotEmpty)
        if (parts.size >= 3 && parts[0] == "v1" && parts[1] == "rooms") {
            val code = parts[2].uppercase()
            val room = rooms[code] ?: throw ApiError(404, "Room not found or expired")
            if (parts.size == 4 && parts[3] == "join" && method == "POST") {
                limit("join:$playerId", 20)
                // A current member may call join again; join only refreshes their presence and
                // skips the availability check.
                if (playerId !in room.members) requireAvailable(playerId)
                room.join(playerId, body.text("password"))
                // Joining a room cancels any pending queue entry.
                queues.remove(playerId)
                persist()
                return room.view(playerId)
            }
            // A player who already left can still replay the receipt of their leave command.
            if (playerId !in room.members && parts.size == 4 && parts[3] == "command" && method == "POST" && body.text("action") == "leave") {
                room.receipts["$playerId:${body.text("commandId")}"]?.let {
                    demand(it.objectAt("body") == body, "Command ID reused with different content", 409)
                    return it.objectAt("response")
                }
            }
            demand(playerId in room.members, "Only room members may view or change this room", 403)
            // Any member request counts as presence for the disconnect timeout and the connected
            // flag.
            room.seen[playerId] = now()
            if (parts.size == 3 && method == "GET") {
                // Polling saves presence at most every 10 s, so seen times between saves live only
                // in memory.
                if (now() - presenceSavedAt >= 10_000) { persist(); presenceSavedAt = now() }
                return room.view(playerId)
            }
            if (parts.size == 4 && parts[3] == "command" && method == "POST") {
                // Commands accept only these keys; this is stricter than validate, which lets
                // unknown keys pass.
                demand(
                    body.keys.all { it in setOf("commandId", "expectedRevision", "action", "ready", "deck", "index", "turn", "slot", "x", "y", "rotation", "special", "pass") },
                    "Unknown command field",
                )
                val commandId = body.text("commandId")
                demand(commandId.length in 1..80, "Command ID required")
                // Receipts make commands idempotent: the same commandId with the same body returns
                // the recorded response, and the same id with a different body gets 409.
                val receiptKey = "$playerId:$commandId"
                room.receipts[receiptKey]?.let {
                    demand(it.objectAt("body") == body, "Command ID reused with different content", 409)
                    return it.objectAt("response")
                }
                val action = body.text("action")
                val tableturfBatch = room.game == "tableturf" && (action == "submit" || action == "redraw")
                // Skipping the revision check lets leave and tableturf submit or redraw act at any
                // time. For other actions, if a view showed revision 7 and the opponent's command
                // moved it to 8, a client sending 7 gets 409.
                demand(action == "leave" || tableturfBatch || body.long("expectedRevision", -1) == room.revision, "Room changed; refresh before acting", 409)
                val response = room.command(playerId, body)
                room.receipts[receiptKey] = obj("body" to body, "response" to response)
                // toMutableMap keeps insertion order, so this evicts the oldest receipts to keep
                // at most 600.
                while (room.receipts.size > 600) room.receipts.remove(room.receipts.keys.first())
                persist()
                return response
            }
        }
        throw ApiError(404, "Endpoint not found")
    }

    // A player counts as available when every room that lists them is finished.
    private fun requireAvailable(playerId: String) {
        demand(
            rooms.values.none { playerId in it.members && it.phase != "finished" },
            "Leave your current room before creating or joining another",
            409,
        )
    }

    private fun createRoom(game: String, options: JsonObject, host: String, pass: String): Room {
        // Room creation is refused with 503 once 2,000 rooms exist.
        demand(rooms.size < 2_000, "Room capacity reached", 503)
        // The code alphabet has 32 symbols and leaves out I, O, 0 and 1, so a 6-symbol code has
        // 32^6 possibilities.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        // A code is redrawn if it names a live room or any recorded match, because match IDs are
        // "code:round" and a reused code would overwrite old results.
        while (code in rooms || matches.keys.any { it.startsWith("$code:") })
        // Each room gets its own salt, and an empty password stays empty, which join treats as no
        // password.
        val salt = token(16)
        // The random seed is passed to the session, so both players in one round share the same
        // deal or board.
        return Room(obj("code" to code, "game" to game, "options" to options, "members" to listOf(host), "salt" to salt, "password" to if (pass.isEmpty()) "" else password(pass, salt), "updated" to now(), "seed" to random.nextInt())).also {
            rooms[code] = it
            it.seen[host] = now()
            // The host leaves the queue. Queue pairing then re-adds the host's entry with the room
            // code.
            queues.remove(host)
        }
    }

    @Synchronized
    override fun close() {
        // A final save is written before the connection closes.
        persist()
        connection.close()
    }

    // Holds one room's full state as fields parsed from its saved JSON, and data() writes the same
    // fields back. The sequence is join, then ready and start, then game commands during play,
    // then finish, then an optional rematch back to the lobby.
    private inner class Room(data: JsonObject) {
        val code = data.text("code")
        val game = data.text("game")
        val options = data.objectAt("options")
        val salt = data.text("salt")
        val password = data.text("password")
        val members = data.array("members").mapTo(mutableListOf()) { it.jsonPrimitive.content }
        /**
         * Padded to two seats, so index 0 (host) and index 1 (guest) always exist.
         */
        val ready = data.array("ready").mapTo(mutableListOf()) { it.jsonPrimitive.boolean }.also { while (it.size < 2) it += false }
        val rematch = data.array("rematch").mapTo(mutableListOf()) { it.jsonPrimitive.boolean }.also { while (it.size < 2) it += false }
        /**
         * A missing seat deck defaults to the "Starter" preset.
         */
        val decks = data.array("decks").mapTo(mutableListOf()) { deck -> deck.jsonArray.map { it.jsonPrimitive.int } }.also { while (it.size < 2) it += OriginalTableturfData.presetDecks.getValue("Starter") }
        val seen = data.objectAt("seen").mapValues { it.value.jsonPrimitive.long }.toMutableMap()
        val receipts = data.objectAt("receipts").mapValues { it.value.jsonObject }.toMutableMap()
        /**
         * Players who left a started or finished match remain in members, so seats and results
         * stay stable, but they may send no further commands and block a rematch.
         */
        val departed = data.array("departed").mapTo(mutableSetOf()) { it.jsonPrimitive.content }
        var phase = data.text("phase", "lobby")
        /**
         * Rises on every visible change, and clients must echo it as expectedRevision for most
         * commands.
         */
        var revision = data.long("revision", 1)
        var round = data.int("round", 1)
        /**
         * 0 means no result, 1 or 2 is the winning seat, and 3 is a draw.
         */
        var winner = data.int("winner")
        var reason = data.text("reason")
        /**
         * Holds the seat that offered a draw, or 0 when no offer is open.
         */
        var draw = data.int("drawOfferedBy")
        var updated = data.long("updated", now())
        var started = data.long("started")
        /**
         * The clock time the session was last advanced to; it is saved so that a restored session
         * reaches the same timers.
         */
        var sessionAt = data.long("sessionAt", started)
        var seed = data.int("seed")
        private val events = data.array("events").map { it.jsonObject }.toMutableList()
        // A started match is rebuilt by replaying its recorded events.
        private var session = if (started > 0) newSession().also { restored ->
            events.forEach { restored.advance(it.long("at")); restored.command(it.int("seat"), it.objectAt("body"), it.long("at")) }
            restored.advance(sessionAt)
        } else null

        private fun newSession(): OnlineSession = when (game) {
            "omok" -> OnlineOmokSession(options.bool("strict", true), started)
            "matchCards" -> OnlineCardsSession(options.int("cardCount", 12), seed, started)
            else -> OnlineTableturfSession(options.int("stage"), seed, started, decks)
        }

        /**
         * Returns the complete persisted form of the room, which load passes back to the
         * constructor.
         */
        fun data() = obj(
            "code" to code, "game" to game, "options" to options, "salt" to salt, "password" to password,
            "members" to members, "ready" to ready, "rematch" to rematch, "decks" to decks, "seen" to JsonObject(seen.mapValues { JsonPrimitive(it.value) }),
            "receipts" to JsonObject(receipts), "departed" to departed, "phase" to phase, "revision" to revision, "round" to round, "winner" to winner,
            "reason" to reason, "drawOfferedBy" to draw, "updated" to updated, "started" to started, "sessionAt" to sessionAt, "seed" to seed, "events" to events,
        )

        fun join(playerId: String, pass: String) {
            // A member rejoining only refreshes presence, with no password check and no revision
            // change.
            if (playerId in members) { seen[playerId] = now(); return }
            // Joining is possible only in the lobby with one seat free.
            demand(phase == "lobby" && members.size < 2, "Room is full or has started", 409)
            // The supplied password is rehashed with the room salt and compared with
            // MessageDigest.isEqual.
            demand(this.password.isEmpty() || MessageDigest.isEqual(this.password.toByteArray(), this@OnlineService.password(pass, salt).toByteArray()), "Room password is incorrect", 403)
            members += playerId
            // Both ready flags reset, so the host cannot start against a guest who has not yet
            // confirmed.
            ready[0] = false; ready[1] = false; seen[playerId] = now(); revision++; updated = now()
        }

        /**
         * Returns whether the room changed and must be saved. It acts only on playing rooms,
         * checking in order disconnects, the time limit and then session progress.
         */
        fun tick(current: Long): Boolean {
            if (phase != "playing") return false
            // A member with no request for over 120 s counts as disconnected, and started serves
            // as the fallback time.
            val disconnected = members.indices.filter { current - (seen[members[it]] ?: started) > 120_000 }
            if (disconnected.isNotEmpty()) {
                // If both seats are disconnected the result is a draw. If only index 0 is
                // disconnected the winner is seat 2, and if only index 1 is, the winner is seat 1.
                val winner = if (disconnected.size == 2) 3 else 2 - disconnected.first()
                finish(winner, "disconnect")
                return true
            }
            // A match running longer than 2 hours ends as a draw.
            if (current - started > 7_200_000) { finish(3, "time_limit"); return true }
            // The session is non-null while playing, because start creates it and restoring builds
            // it whenever started > 0.
            val active = session!!
            val changed = active.advance(current)
            sessionAt = current
            if (active.winner != 0) { finish(active.winner, "completed"); return true }
            if (changed) { revision++; updated = current }
            return changed
        }

        /**
         * Ends the round and records a match under "code:round". Since rematches increase round,
         * each round keeps its own entry, and the oldest entries are evicted beyond 100,000.
         */
        private fun finish(result: Int, why: String) {
            phase = "finished"; winner = result; reason = why; draw = 0; revision++; updated = now()
            val matchId = "$code:$round"
            matches[matchId] = obj("matchId" to matchId, "game" to game, "mode" to boardMode(game, options), "options" to options, "players" to members, "winner" to result, "reason" to why, "at" to updated)
            while (matches.size > 100_000) matches.remove(matches.keys.first())
        }

        fun command(playerId: String, body: JsonObject): JsonObject {
            demand(playerId !in departed, "You have left this match", 409)
            // Seat 1 is the host and seat 2 is the guest. handle checks membership first, so the
            // seat is never 0 here.
            val seat = members.indexOf(playerId) + 1
            val userIndex = seat - 1
            val current = now()
            seen[playerId] = current
            when (val action = body.text("action")) {
                "leave" -> {
                    // Leaving during play forfeits, so seat 1 leaving gives winner 2.
                    if (phase == "playing") finish(3 - seat, "left")
                    // In the lobby the leaver is removed outright. If the host leaves, the guest
                    // becomes seat 1, so the guest's deck moves to index 0.
                    if (phase == "lobby") {
                        if (userIndex == 0) {
                            decks[0] = decks[1]
                            decks[1] = OriginalTableturfData.presetDecks.getValue("Starter")
                        }
                        members.remove(playerId)
                        seen.remove(playerId)
                        ready[0] = false; ready[1] = false
                        // An emptied room is marked finished, and cleanup deletes it once it has
                        // been idle for 24 h.
                        if (members.isEmpty()) { phase = "finished"; reason = "closed" }
                        revision++; updated = current
                        queues.remove(playerId)
                        // Returns early after its own revision bump, skipping the shared bump and
                        // the room view at the end.
                        return obj("left" to true, "code" to code)
                    }
                    // After play has started, the leaver is marked departed and stays a member,
                    // and their rematch vote is withdrawn.
                    departed += playerId
                    rematch[userIndex] = false
                    revision++; updated = current
                    queues.remove(playerId)
                    return obj("left" to true, "code" to code)
                }
                "ready" -> {
                    demand(phase == "lobby", "Match already started", 409)
                    val deck = body["deck"]?.jsonArray?.map { it.jsonPrimitive.int }
                    // A deck is accepted only for tableturf and only if the deck library validates
                    // it.
                    if (deck != null) demand(game == "tableturf" && TableturfDeckLibrary.valid(deck), "Invalid deck")
                    ready[userIndex] = body.bool("ready")
                    if (deck != null) decks[userIndex] = deck
                }
                "start" -> {
                    // Only the host may start, and only with two members and a ready guest. The
                    // host's own ready flag is set here.
                    demand(phase == "lobby" && userIndex == 0 && members.size == 2 && ready[1], "The guest must ready before the host starts", 409)
                    val deck = body["deck"]?.jsonArray?.map { it.jsonPrimitive.int }
                    if (deck != null) demand(game == "tableturf" && TableturfDeckLibrary.valid(deck), "Invalid deck")
                    if (deck != null) decks[userIndex] = deck
                    started = current; sessionAt = current; session = newSession(); phase = "playing"; ready[0] = true
                    // Presence is reset to the start time, so the 120 s disconnect timeout counts
                    // from the start of play.
                    seen.keys.forEach { seen[it] = current }
                }
                "offer_draw" -> { demand(phase == "playing" && draw == 0, "Draw unavailable", 409); draw = seat }
                "accept_draw" -> { demand(phase == "playing" && draw == 3 - seat, "Opponent has not offered a draw", 409); finish(3, "agreed_draw") }
                "decline_draw" -> { demand(phase == "playing" && draw == 3 - seat, "Opponent has not offered a draw", 409); draw = 0 }
                "resign" -> { demand(phase == "playing", "Match is not playing", 409); finish(3 - seat, "resigned") }
                "rematch" -> {
                    // A rematch needs both original players present, with neither having departed.
                    demand(phase == "finished" && members.size == 2 && departed.isEmpty(), "Rematch unavailable", 409)
                    // It also fails if either player has since joined another unfinished room.
                    demand(
                        members.all { candidate -> rooms.values.all { it.code == code || candidate !in it.members || it.phase == "finished" } },
                        "A player has joined another room",
                        409,
                    )
                    rematch[userIndex] = true
                    // Once both players vote, the room returns to the lobby for the next round
                    // with a fresh seed, cleared events and no session.
                    if (rematch.all { it }) {
                        phase = "lobby"; round++; winner = 0; reason = ""; draw = 0; ready.fill(false); rematch.fill(false)
                        started = 0; sessionAt = 0; events.clear(); session = null; seed = random.nextInt()
                    }
                }
                "redraw", "submit", "move" -> {
                    demand(phase == "playing", "Match is not playing", 409)
                    // Tableturf accepts only redraw and submit, and the other games accept only
                    // move.
                    demand((game == "tableturf") == (action != "move"), "Invalid game command")
                    // The event log is capped at 5,000 entries, because every event is replayed
                    // when the room is restored.
                    demand(events.size < 5_000, "Match action limit reached", 409)
                    // The session rejects illegal input with IllegalArgumentException, which
                    // becomes a 400 response. The event is appended only after success, so a
                    // restore replays accepted commands only.
                    try { session!!.command(seat, body, current) }
                    catch (error: IllegalArgumentException) { throw ApiError(400, error.message ?: "Illegal move") }
                    events += obj("at" to current, "seat" to seat, "body" to body)
                    sessionAt = current
                    val active = session!!
                    if (active.winner != 0) finish(active.winner, "completed")
                }
                else -> throw ApiError(400, "Unknown room command")
            }
            // Every successful command except leave bumps the revision and returns the updated
            // view.
            revision++; updated = current
            return view(playerId)
        }

        /**
         * Builds the room as one seat sees it. A player counts as connected if seen within the
         * last 15 s, and state holds the session's view for that seat, or an empty object before
         * play.
         */
        fun view(playerId: String): JsonObject {
            val current = now()
            val seat = members.indexOf(playerId) + 1
            // Non-members get a seat of 0 and are refused with 403.
            demand(seat in 1..2, "Room membership required", 403)
            val viewers = members.mapIndexed { index, member ->
                obj("playerId" to member, "nickname" to identities.getValue(member).text("nickname"), "ready" to ready[index], "connected" to (current - (seen[member] ?: 0) < 15_000))
            }
            return obj(
                "code" to code, "game" to game, "options" to options, "ruleset" to "retrogames-port-v1", "revision" to revision, "phase" to phase,
                "players" to viewers, "seat" to seat, "host" to (seat == 1), "round" to round,
                "winner" to winner, "reason" to reason, "deadline" to (session?.deadline ?: 0L), "serverTime" to current,
                "drawOfferedBy" to draw, "rematch" to rematch, "state" to (session?.view(seat, current) ?: obj()),
            )
        }
    }
}
