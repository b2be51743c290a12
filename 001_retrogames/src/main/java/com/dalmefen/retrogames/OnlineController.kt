/*
 * Keeps one game's online session: the player identity, room and matchmaking state, leaderboard
 * entries and a stored queue of score submissions. Every server call goes through request, which
 * files a callback under a rising id and hands an OnlineRequest to the transport. The caller must
 * call update repeatedly: it delivers responses, expires calls older than 20,000 clock units,
 * polls the room or queue, and sends queued scores one at a time. Room callbacks compare a
 * captured roomGeneration, and often the room code, before applying anything. The busy flag keeps
 * user operations from overlapping, and changeSerial grows whenever visible state changes.
 */
package com.dalmefen.retrogames

import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class OnlineController(
    val id: GameId,
    private val storage: Storage,
    private val now: () -> Long
) {
    /**
     * While this is null, request answers at once with status 0, which errorText reports as
     * offline.
     */
    var transport: OnlineTransport? = null
    var endpoint = storage.read("online.endpoint") ?: "https://games.example"
        private set
    /**
     * The initials key wins over online.nickname, though configure writes only online.nickname.
     */
    var nickname = storage.read("player.initials") ?: storage.read("online.nickname") ?: "Player"
        private set
    var username = storage.read("online.username") ?: ""
        private set
    private var password = storage.read("online.password") ?: ""
    private var token = storage.read("online.token") ?: ""
    var playerId = storage.read("online.playerId") ?: ""
        private set
    /**
     * Persisted as "1"; connect sets it, and submit and score sending in update both require it.
     */
    var enabled = storage.read("online.enabled") == "1"
        private set
    /**
     * Gates the room and queue polling in update; connect sets it and nothing in this class clears
     * it.
     */
    var active = false
    var busy = false
        private set
    var message = ""
        private set
    var connected = false
        private set
    var room: JsonObject? = null
        private set
    var queued = false
        private set
    var entries = JsonArray(emptyList())
        private set
    var recordsMode = ""
        private set
    /**
     * FLAPPY and JUMP start on replay_checked; cycleVerification toggles between the two values.
     */
    var verificationFilter =
        if (id == GameId.FLAPPY || id == GameId.JUMP) "replay_checked" else "submitted"
        private set
    /**
     * Sent with create and find; setOption replaces a single key.
     */
    var options = OnlineWire.obj("strict" to true, "cardCount" to 12, "stage" to 0)
    /**
     * Called only for TABLETURF "ready" or "start" commands; an empty list leaves the deck field
     * out.
     */
    var tableturfDeck: () -> List<Int> = { emptyList() }
    var changeSerial = 0
        private set

    private var requestId = 0

    // Bumped whenever the room or queue state changes so that stale callbacks are ignored.
    private var roomGeneration = 0
    /**
     * Maps request id to send time and callback; removing the entry on response or timeout means
     * each callback runs at most once, and configure drops them all without calling any.
     */
    private val pending = mutableMapOf<Int, Pending>()
    private var lastPoll = 0L
    private var lastSend = 0L
    private var sendingScore = false
    /**
     * Part 0 lives under online.outbox and later parts under numbered keys, so a count of 3 joins
     * online.outbox, online.outbox.1 and online.outbox.2; empty text means no scores, and any read
     * or parse failure starts an empty queue.
     */
    private val outbox = try {
        val parts = storage.read("online.outbox.parts")?.toIntOrNull() ?: 1
        val text = (0 until parts).joinToString("") { storage.read(if (it == 0) "online.outbox" else "online.outbox.$it").orEmpty() }
        Json.parseToJsonElement(text.ifEmpty { "[]" }).jsonArray.map { it.jsonObject }.toMutableList()
    } catch (e: Throwable) {
        mutableListOf()
    }

    fun cycleVerification() {
        verificationFilter = if (verificationFilter == "replay_checked") "submitted" else "replay_checked"
        // Reissues the query for the last mode, so it only refreshes entries while connected.
        leaderboard(recordsMode)
    }

    val pendingScores get() = outbox.size
    val boardGame get() = id == GameId.OMOK || id == GameId.CARDS || id == GameId.TABLETURF
    val roomCode get() = room?.let { OnlineWire.text(it, "code") }.orEmpty()
    val phase get() = room?.let { OnlineWire.text(it, "phase") }.orEmpty()
    val seat get() = room?.let { OnlineWire.int(it, "seat") } ?: 0

    /**
     * Empty object when there is no room or the room carries no state object.
     */
    val state: JsonObject
        get() {
            val current = room ?: return JsonObject(emptyMap())
            return OnlineWire.objectAt(current, "state") ?: JsonObject(emptyMap())
        }

    fun configure(
        address: String,
        name: String,
        user: String = username,
        secret: String? = null
    ): Boolean {
        val cleanAddress = address.trim().trimEnd('/')
        if ((!cleanAddress.startsWith("https://") &&
                !cleanAddress.startsWith("http://127.0.0.1:") &&
                !cleanAddress.startsWith("http://localhost:") &&
                !cleanAddress.startsWith("http://10.0.2.2:")) || '?' in cleanAddress || '#' in cleanAddress
        ) {
            message = "Use an HTTPS server address"
            return false
        }
        if (name.trim().length !in 1..24) {
            message = "Name must have 1 to 24 characters"
            return false
        }
        // Discards in-flight callbacks and bumps the generation so the new settings start from a
        // quiet state.
        pending.clear()
        busy = false
        sendingScore = false
        roomGeneration++
        if (cleanAddress != endpoint) {
            token = ""
            playerId = ""
            storage.write("online.token", "")
            storage.write("online.playerId", "")
            storage.write("online.room", "")
            room = null
            queued = false
        }
        endpoint = cleanAddress
        nickname = name.trim()
        username = user.trim()
        // A null secret keeps the current password; it is still rewritten to storage.
        if (secret != null) password = secret
        storage.write("online.endpoint", endpoint)
        storage.write("online.nickname", nickname)
        storage.write("online.username", username)
        storage.write("online.password", password)
        // The caller must call connect again after reconfiguring.
        connected = false
        return true
    }

    /**
     * Marks the session active and enabled even when an operation is already running. With a
     * token, GET /me checks the identity, renames through POST /me if the server's nickname
     * differs, then restores any saved room. Without one, POST /identities creates an identity,
     * and this path does not restore a room.
     */
    fun connect() {
        active = true
        enabled = true
        storage.write("online.enabled", "1")
        if (busy) return
        busy = true
        message = "Connecting..."
        if (token.isNotEmpty()) {
            request("GET", "/me") { status, data ->
                if (status !in 200..299) {
                    busy = false
                    fail(status, data)
                } else if (OnlineWire.text(data, "nickname") != nickname) {
                    request("POST", "/me", OnlineWire.obj("nickname" to nickname)) { nameStatus, nameData ->
                        busy = false
                        if (nameStatus in 200..299) {
                            connected = true
                            message = "Connected"
                            recoverRoom()
                        } else {
                            fail(nameStatus, nameData)
                        }
                    }
                } else {
                    busy = false
                    connected = true
                    message = "Connected"
                    recoverRoom()
                }
            }
        } else {
            request("POST", "/identities", OnlineWire.obj("nickname" to nickname)) { status, data ->
                busy = false
                if (status in 200..299) {
                    token = OnlineWire.text(data, "token")
                    playerId = OnlineWire.text(data, "playerId")
                    // A 2xx reply missing either value still leaves the controller disconnected.
                    connected = token.isNotBlank() && playerId.isNotBlank()
                    storage.write("online.token", token)
                    storage.write("online.playerId", playerId)
                    message = if (connected) "Connected" else "Invalid identity response"
                    changeSerial++
                } else {
                    fail(status, data)
                }
            }
        }
    }

    /**
     * Order matters: responses are delivered first, so a reply that arrives in the same call is
     * not also treated as timed out.
     */
    fun update() {
        transport?.drain()?.forEach { response ->
            val pending = this.pending.remove(response.id) ?: return@forEach
            pending.callback(response.status, runCatching { OnlineWire.parse(response.body) }.getOrElse { OnlineWire.obj() })
        }
        val current = now()
        // A call sent at 1,000 expires once the clock passes 21,000, and its callback gets status
        // 0 with a timeout error.
        pending.filterValues { current - it.at > 20_000 }.keys.toList().forEach { key ->
            pending.remove(key)?.callback?.invoke(0, OnlineWire.obj("error" to "Connection timed out"))
        }
        // An open room takes precedence over the queue, and nothing is polled while a user
        // operation is busy.
        if (connected && active && !busy && current - lastPoll > 750) {
            lastPoll = current
            when {
                roomCode.isNotEmpty() -> refreshRoom()
                queued -> pollQueue()
            }
        }
        // sendingScore keeps only one score in flight, and lastSend spaces attempts at least 5,000
        // units apart; the oldest score always goes first.
        if (enabled && connected && !sendingScore && outbox.isNotEmpty() && current - lastSend > 5_000) {
            lastSend = current
            sendingScore = true
            val score = outbox.first()
            request("POST", "/scores", score) { status, data ->
                sendingScore = false
                // Rejected scores are dropped from the queue; other failures are retried later.
                if (status in 200..299 || status in setOf(400, 409, 413, 422)) {
                    outbox.remove(score)
                    saveOutbox()
                    if (status !in 200..299) message = "Score not accepted: ${errorText(status, data)}"
                } else {
                    fail(status, data)
                }
            }
        }
    }

    /**
     * Ignored when online play is disabled, for board games, or for negative scores; the runId
     * from unique identifies each run, and the replay is attached only when given.
     */
    fun submit(mode: String, score: Int, seed: Int, input: String = "mixed", replay: JsonObject? = null) {
        if (!enabled || boardGame || score < 0) return
        val run = OnlineWire.obj(
            "runId" to unique(),
            "game" to id.id,
            "mode" to mode,
            "score" to score,
            "seed" to seed,
            "input" to input,
            "build" to "phase2-v1"
        ).let { base -> if (replay == null) base else JsonObject(base + ("replay" to replay)) }
        // Once 100 runs are waiting, the new run is not added to the queue.
        if (outbox.size >= 100) {
            message = "Online queue full; score saved locally"
            return
        }
        outbox += run
        saveOutbox()
    }

    /**
     * recordsMode is stored even when disconnected, so a later cycleVerification asks for this
     * mode; busy is set without checking whether it was already set.
     */
    fun leaderboard(mode: String) {
        recordsMode = mode
        if (!connected) {
            message = "Connect before viewing online records"
            return
        }
        busy = true
        request(
            "GET",
            "/leaderboard?game=${OnlineWire.encode(id.id)}&mode=${OnlineWire.encode(mode)}&verification=$verificationFilter"
        ) { status, data ->
            busy = false
            if (status in 200..299) {
                entries = OnlineWire.array(data, "entries")
                message = if (entries.isEmpty()) "No online records yet" else "Online records"
                changeSerial++
            } else {
                fail(status, data)
            }
        }
    }

    fun create(password: String = "") {
        roomRequest("/rooms", OnlineWire.obj("game" to id.id, "password" to password, "options" to options))
    }

    fun join(code: String, password: String = "") {
        val clean = code.trim().uppercase()
        // Codes are uppercased first, so "ab3k9z " passes as "AB3K9Z", while any code containing 1
        // or 0 fails.
        if (!Regex("[A-Z2-9]{6}").matches(clean)) {
            message = "Enter a six-character room code"
            return
        }
        roomRequest("/rooms/$clean/join", OnlineWire.obj("password" to password))
    }

    /**
     * Bumping the generation makes any room or queue reply already in flight be ignored.
     */
    fun find() {
        if (!connected || busy) return
        busy = true
        roomGeneration++
        val generation = roomGeneration
        message = "Finding an opponent..."
        request("POST", "/queue", OnlineWire.obj("game" to id.id, "options" to options)) { status, data ->
            if (generation != roomGeneration) return@request
            busy = false
            if (status in 200..299) acceptQueue(data) else fail(status, data)
        }
    }

    /**
     * The reply goes through acceptQueue, which reports "Queue cancelled" when neither queued nor
     * in a room.
     */
    fun cancelQueue() {
        if (busy) return
        busy = true
        roomGeneration++
        val generation = roomGeneration
        request("DELETE", "/queue") { status, data ->
            if (generation != roomGeneration) return@request
            busy = false
            if (status in 200..299) acceptQueue(data) else fail(status, data)
        }
    }

    /**
     * Needs a room and no running operation. The captured code and generation drop the reply if
     * the room changed meanwhile. On 409 the room is fetched again, so the next command carries
     * the current revision.
     */
    fun command(action: String, vararg fields: Pair<String, Any?>) {
        val snapshot = room ?: return
        if (busy) return
        busy = true
        val code = roomCode
        val generation = roomGeneration
        val base = OnlineWire.obj(
            "commandId" to unique(),
            "expectedRevision" to OnlineWire.int(snapshot, "revision"),
            "action" to action,
            *fields
        )
        val deck = if (id == GameId.TABLETURF && action in listOf("ready", "start")) tableturfDeck() else emptyList()
        val body = if (deck.isEmpty()) base else JsonObject(base + ("deck" to JsonArray(deck.map { JsonPrimitive(it) })))
        request("POST", "/rooms/$code/command", body) { status, data ->
            if (generation != roomGeneration || code != roomCode) return@request
            busy = false
            if (status in 200..299) {
                if (action == "leave") {
                    clearRoom()
                    message = "Left room"
                } else {
                    acceptRoom(data)
                }
                changeSerial++
            } else {
                fail(status, data)
                if (status == 409) refreshRoom()
            }
        }
    }

    fun setOption(key: String, value: Any?) {
        // The value goes through OnlineWire.value and replaces any earlier entry for the key.
        options = JsonObject(options + (key to OnlineWire.value(value)))
    }

    /**
     * Changes only the stored mode; no request is made.
     */
    fun selectRecordsMode(mode: String) {
        recordsMode = mode
    }

    /**
     * Shared by create and join; a successful reply ends any queue wait before the room is taken.
     */
    private fun roomRequest(path: String, body: JsonObject) {
        if (!connected || busy) return
        busy = true
        roomGeneration++
        val generation = roomGeneration
        request("POST", path, body) { status, data ->
            if (generation != roomGeneration) return@request
            busy = false
            if (status in 200..299) {
                queued = false
                acceptRoom(data)
            } else {
                fail(status, data)
            }
        }
    }

    /**
     * The bump also drops replies for the old room that are still in flight.
     */
    private fun clearRoom() {
        roomGeneration++
        room = null
        queued = false
        busy = false
        storage.write("online.room", "")
    }

    /**
     * Does not touch busy, so background polling can run beside the throttling in update; 404 or
     * 403 means the room is gone or closed to us, and it is cleared.
     */
    private fun refreshRoom() {
        val code = roomCode
        val generation = roomGeneration
        if (code.isEmpty()) return
        request("GET", "/rooms/$code") { status, data ->
            if (generation != roomGeneration || code != roomCode) return@request
            if (status in 200..299) {
                acceptRoom(data)
            } else {
                fail(status, data)
                if (status == 404 || status == 403) clearRoom()
            }
        }
    }

    /**
     * Restores the room saved under online.room after connecting; errors other than 404 or 403
     * leave the message unchanged.
     */
    private fun recoverRoom() {
        val code = storage.read("online.room").orEmpty()
        val generation = roomGeneration
        if (code.isEmpty()) return
        request("GET", "/rooms/$code") { status, data ->
            if (generation != roomGeneration) return@request
            if (status in 200..299) acceptRoom(data)
            else if (status == 404 || status == 403) clearRoom()
        }
    }

    private fun pollQueue() {
        val generation = roomGeneration
        request("GET", "/queue") { status, data ->
            if (generation != roomGeneration || !queued) return@request
            if (status in 200..299) acceptQueue(data) else fail(status, data)
        }
    }

    private fun acceptQueue(data: JsonObject) {
        // A room in the reply wins over the queued flag, so a match always ends the wait.
        queued = OnlineWire.bool(data, "queued")
        (data["room"] as? JsonObject)?.let {
            acceptRoom(it)
            queued = false
        }
        message = when {
            queued -> "Finding an opponent..."
            room != null -> "Opponent found"
            else -> "Queue cancelled"
        }
        changeSerial++
    }

    private fun acceptRoom(data: JsonObject) {
        // Takes either a reply wrapping a room or the room object itself; a blank code leaves
        // everything unchanged.
        val next = (data["room"] as? JsonObject) ?: data
        val code = OnlineWire.text(next, "code")
        if (code.isBlank()) return
        // Ignore snapshots older than the one already held for the same room.
        if (code == roomCode && room != null) {
            val nextRevision = OnlineWire.long(next, "revision")
            val currentRevision = OnlineWire.long(room!!, "revision")
            // With revision 7 held, a snapshot at 6 is ignored while another at 7 is applied
            // again; a different room code replaces the room whatever its revision.
            if (nextRevision < currentRevision) return
        }
        room = next
        // Saving the code lets recoverRoom rejoin it after the next connect.
        storage.write("online.room", roomCode)
        message = ""
        connected = true
        changeSerial++
    }

    /**
     * The URL is endpoint + "/api/v1" + path, and every call carries the token, username and
     * password.
     */
    private fun request(method: String, path: String, body: JsonObject? = null, callback: (Int, JsonObject) -> Unit) {
        val sender = transport
        if (sender == null) {
            callback(0, OnlineWire.obj("error" to "Network host unavailable"))
            return
        }
        requestId++
        pending[requestId] = Pending(now(), callback)
        sender.send(
            OnlineRequest(
                requestId,
                method,
                "$endpoint/api/v1$path",
                body?.toString(),
                token,
                username,
                password
            )
        )
    }

    private fun fail(status: Int, data: JsonObject) {
        message = errorText(status, data)
        // A 401 marks the session disconnected, which stops polling and score sending until
        // connect succeeds.
        if (status == 401) connected = false
        changeSerial++
    }

    private fun errorText(status: Int, data: JsonObject): String = when (status) {
        0 -> "Offline. Your local progress is safe."
        401 -> "Sign in with the private site's username and password"
        403 -> "Access denied or room password incorrect"
        404 -> "Room or service not found"
        429 -> "Please wait before trying again"
        else -> OnlineWire.text(data, "message", OnlineWire.text(data, "error", "Server could not complete the request")).take(110)
    }

    // Java Preferences holds at most 8,192 characters a value and a run's replay is often longer,
    // so the outbox is stored in parts of that size.
    private fun saveOutbox() {
        // A 20,000-character queue becomes parts of 8,192, 8,192 and 3,616 characters with a count
        // of 3.
        val parts = JsonArray(outbox).toString().chunked(8_192)
        parts.forEachIndexed { index, part -> storage.write(if (index == 0) "online.outbox" else "online.outbox.$index", part) }
        storage.write("online.outbox.parts", parts.size.toString())
    }

    private fun unique(): String {
        // Base-36 clock plus an unsigned random number; a clock value of 1,000 gives the stamp
        // "rs".
        val stamp = now().toString(36)
        val random = Random.nextLong().toULong().toString(36)
        return "$stamp-$random"
    }

    /**
     * at is the clock value when the request was sent, and update's timeout measures from it.
     */
    private data class Pending(val at: Long, val callback: (Int, JsonObject) -> Unit)
}
