/*
 * Starts a real OnlineHttpServer on a free port over a SQLite file in a temporary folder and
 * exercises it end to end, first with raw HTTP calls and then through OnlineController clients.
 * The call and command helpers build JSON bodies with obj, send the token in X-Retro-Token and
 * assert the status, so most tests read as a sequence of API steps. Flappy runs are played for
 * real with a recorder, which gives the server's replay check a true replay to verify. Each test
 * must call start before any helper, because the helpers read the port from server, and stop
 * closes whichever server is current.
 */
package com.dalmefen.retrogames.server

import com.dalmefen.retrogames.Action
import com.dalmefen.retrogames.FlappyGame
import com.dalmefen.retrogames.GameId
import com.dalmefen.retrogames.Input
import com.dalmefen.retrogames.JvmOnlineTransport
import com.dalmefen.retrogames.OnlineController
import com.dalmefen.retrogames.OnlineRunRecorder
import com.dalmefen.retrogames.Settings
import com.dalmefen.retrogames.Storage
import com.dalmefen.retrogames.array
import com.dalmefen.retrogames.bool
import com.dalmefen.retrogames.int
import com.dalmefen.retrogames.long
import com.dalmefen.retrogames.objectAt
import com.dalmefen.retrogames.text
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.prefs.Preferences
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OnlineServerTest {
    @TempDir lateinit var dir: Path
    private var server: OnlineHttpServer? = null
    private val client = HttpClient.newHttpClient()

    /**
     * Port 0 lets the system choose a free port, and the helpers read the actual one from
     * server.port.
     */
    private fun start() = OnlineHttpServer(OnlineService(dir.resolve("state.sqlite3")), 0).also { it.start(); server = it }

    @AfterEach fun stop() { server?.close() }

    /**
     * Returns the status with the body parsed as a JSON object, so every response, errors
     * included, must be a JSON object; a request without a body is sent with noBody.
     */
    private fun raw(method: String, path: String, token: String = "", body: String? = null): Pair<Int, JsonObject> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server!!.port}$path"))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
        if (token.isNotEmpty()) request.header("X-Retro-Token", token)
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return response.statusCode() to codec.parseToJsonElement(response.body()).jsonObject
    }

    /**
     * Prefixes /api/v1 and puts the reply body in the assertion message, so a wrong status shows
     * what the server said.
     */
    private fun call(method: String, path: String, token: String, vararg fields: Pair<String, Any?>, status: Int = 200): JsonObject =
        raw(method, "/api/v1$path", token, obj(*fields).toString()).also { assertEquals(status, it.first, it.second.toString()) }.second

    private fun player(name: String) = call("POST", "/identities", "", "nickname" to name).text("token")

    // Sends a room command against the revision of the given view.
    private fun command(code: String, token: String, room: JsonObject, vararg fields: Pair<String, Any?>, status: Int = 200) =
        call("POST", "/rooms/$code/command", token, "commandId" to "c${room.long("revision")}", "expectedRevision" to room.long("revision"), *fields, status = status)

    // Creates an omok room for two new players and starts it; returns the code, both tokens and the view.
    private fun startedOmok(): Triple<String, List<String>, JsonObject> {
        val tokens = listOf(player("Host"), player("Gus"))
        val code = call("POST", "/rooms", tokens[0], "game" to "omok", "password" to "pw").text("code")
        call("POST", "/rooms/$code/join", tokens[1], "password" to "no", status = 403)
        // Joining with the lowercased code succeeds, so room codes are matched regardless of case.
        var room = call("POST", "/rooms/${code.lowercase()}/join", tokens[1], "password" to "pw")
        room = command(code, tokens[1], room, "action" to "ready", "ready" to true)
        // A start whose expectedRevision is one behind the current room is rejected with 409, so a
        // stale view cannot change the room.
        command(code, tokens[0], obj("revision" to room.long("revision") - 1), "action" to "start", status = 409)
        return Triple(code, tokens, command(code, tokens[0], room, "action" to "start"))
    }

    @Test fun identityNeedsTokenAndRenames() {
        start()
        assertEquals("retrogames-private-v1", raw("GET", "/health").second.text("service"))
        val token = player(" Ann ")
        assertEquals("Ann", call("GET", "/me", token).text("nickname"))
        call("POST", "/me", token, "nickname" to "Bea")
        // The path without the /api prefix and with a trailing slash reaches the same endpoint.
        assertEquals("Bea", raw("GET", "/v1/me/", token).second.text("nickname"))
        // Both a missing token and an unknown one give 401.
        assertEquals(401, raw("GET", "/api/v1/me").first)
        assertEquals(401, raw("GET", "/api/v1/catalog", "wrong").first)
        call("POST", "/identities", "", "nickname" to "", status = 400)
    }

    // Holds values in memory and refuses what Java Preferences refuses, as the desktop's storage does.
    private fun storage() = object : Storage {
        val values = mutableMapOf<String, String>()
        override fun read(key: String) = values[key]
        // require throws above the Preferences value limit, so a controller that writes an
        // oversized value fails here as it would on the desktop.
        override fun write(key: String, value: String) { require(value.length <= Preferences.MAX_VALUE_LENGTH); values[key] = value }
    }

    // A real flappyBird run recorded as the shell records it: start, then flap (press and release)
    // whenever the bird sinks below the next gap, until `flying` steps have passed and it falls.
    private fun flappyRun(seed: Int, flying: Int): Pair<Int, JsonObject?> {
        val game = FlappyGame(Settings(storage()), seed)
        val recorder = OnlineRunRecorder(GameId.FLAPPY, seed)
        val input = Input()
        var frame = 0
        while (!game.over && frame < 100_000) {
            // The next gap belongs to the first pipe whose x is past 28; when there is no such
            // pipe, 246 is used.
            val gap = game.pipes.firstOrNull { it.x > 28 }?.gapY ?: 246f
            // Before the game starts, a flap every 40 frames starts it. Once it has started, the
            // bird flaps only while frame is below flying and y is more than 18 past the gap.
            // After flying frames it stops flapping, and the loop ends when the game is over or
            // after 100,000 frames.
            if (if (game.started) frame < flying && game.y > gap + 18 else frame % 40 == 0) {
                // Recorder and game get the same press and release in the same order, so the
                // replay holds exactly the input the game saw.
                recorder.press(Action.A); game.press(Action.A); recorder.release(Action.A); game.release(Action.A)
            }
            recorder.beforeStep(input)
            game.update(1f / 120f, input)
            frame++
        }
        return game.score to recorder.snapshot(game.score)
    }

    @Test fun scoresAreIdempotentAndReplaysAreChecked() {
        start()
        val token = player("Fay")
        val (score, replay) = flappyRun(1, 3_000)
        val run = arrayOf("runId" to "run-1", "game" to "flappyBird", "mode" to "android-1.3-original-v1", "score" to score, "seed" to 1, "replay" to replay)
        // With a replay that reproduces the claimed score, the record comes back marked
        // replay_checked.
        val record = call("POST", "/scores", token, *run)
        assertEquals("replay_checked", record.text("verification"))
        // Posting the same run again returns a record equal to the first.
        assertEquals(record, call("POST", "/scores", token, *run))
        // The same runId with a different score is a conflict, 409.
        call("POST", "/scores", token, *run, "score" to score + 1, status = 409)
        // A replay that does not give the claimed score still stores the score, unchecked.
        assertEquals("submitted", call("POST", "/scores", token, *run, "runId" to "run-2", "score" to score + 1).text("verification"))
    }

    @Test fun arcadeLeaderboardRanksEachPlayersBest() {
        start()
        val tokens = listOf("A", "B", "C").map(::player)
        // Pairs are (player, score): A posts 5 and 3, B posts 5, and C posts 4 under mode m and 9
        // under mode other. The mode m bests are therefore 5, 5 and 4, and the two 5s share rank 1
        // while the 4 takes rank 3.
        listOf(0 to 5, 0 to 3, 1 to 5, 2 to 4, 2 to 9).forEachIndexed { n, (p, score) ->
            call("POST", "/scores", tokens[p], "runId" to "r$n", "game" to "plinko", "mode" to if (n == 4) "other" else "m", "score" to score)
        }
        val entries = call("GET", "/leaderboard?game=plinko&mode=m", tokens[0]).array("entries").map { it.jsonObject }
        assertEquals(listOf(1, 1, 3), entries.map { it.int("rank") })
        assertEquals(listOf(5, 5, 4), entries.map { it.int("score") })
        // None of these scores has a replay, so filtering on replay_checked leaves nothing, and an
        // unknown verification value is a 400.
        assertTrue(call("GET", "/leaderboard?game=plinko&mode=m&verification=replay_checked", tokens[0]).array("entries").isEmpty())
        call("GET", "/leaderboard?game=plinko&mode=m&verification=any", tokens[0], status = 400)
    }

    @Test fun omokRoomPlaysToAWinThatTheBoardLeaderboardCounts() {
        start()
        var (code, tokens, room) = startedOmok()
        // A guest move before the host has moved is refused with 400.
        command(code, tokens[1], room, "action" to "move", "index" to 0, status = 400)
        // Even steps are the host's (tokens[0]) and place 112 to 116, five consecutive indices,
        // while the guest fills 0 to 3, so the host's fifth stone ends the game.
        listOf(112, 0, 113, 1, 114, 2, 115, 3, 116).forEachIndexed { n, index ->
            room = command(code, tokens[n % 2], room, "action" to "move", "index" to index)
        }
        assertEquals(listOf("finished", "completed"), listOf(room.text("phase"), room.text("reason")))
        assertEquals(1, room.int("winner"))
        val entries = call("GET", "/leaderboard?game=omok", tokens[1]).array("entries").map { it.jsonObject }
        // The board leaderboard lists both players, and the loser shows 0 wins and 1 loss.
        assertEquals(listOf("Host" to 1, "Gus" to 0), entries.map { it.text("nickname") to it.int("wins") })
        assertEquals(1, entries[1].int("losses"))
    }

    @Test fun queuePairsEqualOptionsWithTheEarliestWaiter() {
        start()
        val (a, b, c) = listOf("A", "B", "C").map(::player)
        assertTrue(call("POST", "/queue", a, "game" to "matchCards").bool("queued"))
        assertTrue(call("POST", "/queue", b, "game" to "matchCards", "options" to obj("cardCount" to 20)).bool("queued"))
        // C, with cardCount 12, is paired with A rather than B, so A's empty options count as
        // equal to C's; C takes seat 2 in A's room.
        val room = call("POST", "/queue", c, "game" to "matchCards", "options" to obj("cardCount" to 12)).objectAt("room")
        assertEquals(2, room.int("seat"))
        assertEquals(room.text("code"), call("GET", "/queue", a).objectAt("room").text("code"))
        // Leaving the queue after being paired still returns the room, while B stays queued.
        assertEquals(room.text("code"), call("DELETE", "/queue", a).objectAt("room").text("code"))
        assertTrue(call("GET", "/queue", b).bool("queued"))
    }

    @Test fun restartKeepsIdentitiesScoresAndRooms() {
        start()
        val (code, tokens, started) = startedOmok()
        val room = command(code, tokens[0], started, "action" to "move", "index" to 112)
        call("POST", "/scores", tokens[0], "runId" to "r", "game" to "plinko", "mode" to "m", "score" to 3)
        // Closing the server and starting again on the same SQLite file must restore the room at
        // its revision, the stone already placed and the stored score.
        server!!.close()
        start()
        assertEquals(room.long("revision"), call("GET", "/rooms/$code", tokens[1]).long("revision"))
        val moved = command(code, tokens[1], room, "action" to "move", "index" to 0).objectAt("state").array("cells")
        // Cells hold the seat number of each stone: the host's 112 is 1 and the guest's 0 is 2.
        assertEquals(listOf(1, 2), listOf(112, 0).map { moved[it].jsonPrimitive.content.toInt() })
        assertEquals(1, call("GET", "/leaderboard?game=plinko&mode=m", tokens[1]).array("entries").size)
    }

    @Test fun oversizedAndDeeplyNestedBodiesAreRefused() {
        start()
        // The length alone is refused, before a body is sent (a client still sending would see a broken pipe).
        java.net.Socket("127.0.0.1", server!!.port).use {
            // Content-Length 262145 is announced with no body, and only the status line is read
            // back.
            it.getOutputStream().write("POST /health HTTP/1.1\r\nHost: local\r\nContent-Length: 262145\r\n\r\n".toByteArray())
            assertTrue(it.getInputStream().bufferedReader().readLine().contains(" 413 "))
        }
        // Arrays nested 33 deep are refused with 400, while 40 brackets inside a string value are
        // accepted, so depth is counted on structure and not on characters.
        assertEquals(400, raw("POST", "/health", body = "[".repeat(33) + "]".repeat(33)).first)
        assertEquals(200, raw("POST", "/health", body = """{"a":"${"[".repeat(40)}"}""").first)
    }

    // Steps the controllers, as the window's frame loop does, until the condition holds.
    private fun settle(clients: List<OnlineController>, until: () -> Boolean) {
        // Polls every 5 ms for up to 20 seconds and also waits while any controller is busy, so no
        // request is in flight when the condition is read; on timeout the failure lists each
        // controller's message.
        val end = System.currentTimeMillis() + 20_000
        while (!until() || clients.any { it.busy }) {
            check(System.currentTimeMillis() < end) { clients.map { it.message } }
            clients.forEach(OnlineController::update)
            Thread.sleep(5)
        }
    }

    /**
     * Each client gets its own JvmOnlineTransport and connects at once, and a shared storage can
     * be passed in to stand for the same device.
     */
    private fun client(id: GameId, name: String, storage: Storage = storage()) =
        OnlineController(id, storage, System::currentTimeMillis).apply {
            transport = JvmOnlineTransport()
            configure("http://127.0.0.1:${server!!.port}", name)
            connect()
        }

    @Test fun twoControllersPairThroughTheQueueAndPlayOmokToAWin() {
        start()
        val clients = listOf(client(GameId.OMOK, "Ann"), client(GameId.OMOK, "Cy"))
        settle(clients) { clients.all { it.connected } }
        clients[0].find()
        settle(clients) { clients[0].queued }
        // The second find comes only after the first client is queued, which makes Ann the earlier
        // waiter.
        clients[1].find()
        settle(clients) { clients.all { it.seat != 0 } }
        // The earlier waiter hosts.
        val (host, guest) = clients
        assertEquals(1, host.seat)
        // Each command waits until both sides show its result, as a player waits for the board.
        fun act(client: OnlineController, action: String, vararg fields: Pair<String, Any?>) {
            // Waits until both controllers show a revision above the one before the command, so
            // the next command starts from the updated room.
            val before = client.room!!.long("revision")
            client.command(action, *fields)
            settle(clients) { clients.all { it.room!!.long("revision") > before } }
        }
        act(guest, "ready", "ready" to true)
        act(host, "start")
        listOf(112, 0, 113, 1, 114, 2, 115, 3, 116).forEachIndexed { n, index -> act(if (n % 2 == 0) host else guest, "move", "index" to index) }
        assertEquals(listOf("finished", "finished"), clients.map { it.phase })
        assertEquals(host.seat, guest.room!!.int("winner"))
        // An empty mode string is passed, and the entries that come back list Ann first with one
        // win.
        host.leaderboard("")
        settle(clients) { host.entries.isNotEmpty() }
        assertEquals("Ann" to 1, host.entries[0].jsonObject.let { it.text("nickname") to it.int("wins") })
    }

    @Test fun aRunFinishedOfflineIsKeptWithItsReplayThenSentAndChecked() {
        start()
        val (score, replay) = flappyRun(1, 6_000)
        // Flying 6,000 steps gives a replay longer than Preferences.MAX_VALUE_LENGTH, the most
        // this storage accepts in one value.
        assertTrue(replay.toString().length > Preferences.MAX_VALUE_LENGTH)
        val storage = storage()
        // Unlike the controllers from client, this one is given no transport, and the score it
        // submits is still pending in the shared storage afterwards.
        OnlineController(GameId.FLAPPY, storage, System::currentTimeMillis).apply {
            configure("http://127.0.0.1:${server!!.port}", "Fay")
            connect()
            submit("android-1.3-original-v1", score, 1, replay = replay)
        }
        val online = client(GameId.FLAPPY, "Fay", storage)
        // Right after creation, the new controller counts the one pending score from the shared
        // storage.
        assertEquals(1, online.pendingScores)
        // Once connected it sends the pending score, and the count falls to 0.
        settle(listOf(online)) { online.connected && online.pendingScores == 0 }
        online.leaderboard("android-1.3-original-v1")
        settle(listOf(online)) { online.entries.isNotEmpty() }
        // The stored replay is checked on arrival, so the entry carries the run's score marked
        // replay_checked.
        assertEquals(score to "replay_checked", online.entries[0].jsonObject.let { it.int("score") to it.text("verification") })
    }
}
