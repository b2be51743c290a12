/*
 * Carries each OnlineRequest over HTTP on a pooled worker thread and turns every outcome into an
 * OnlineResponse tagged with the request id. Callers never block. They call send, and later call
 * drain on their own schedule to collect whatever has finished. The concurrent queue is the only
 * state the workers and the caller share. Replies come out in completion order, not send order, so
 * callers match them by id. After close, pending work is dropped and no further replies should be
 * expected.
 */
package com.dalmefen.retrogames

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * JVM implementation of [OnlineTransport] backed by [HttpURLConnection].
 *
 * Each call runs off the caller's thread on a small daemon [executor]; the
 * reply is queued and handed back on the next [drain].
 */
class JvmOnlineTransport : OnlineTransport {
    // Two worker threads, daemon so they don't keep the process alive.
    private val executor = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "RetroGames online").apply { isDaemon = true }
    }

    /**
     * Filled by worker threads and emptied by drain, so it must stay a thread-safe queue.
     */
    private val replies = ConcurrentLinkedQueue<OnlineResponse>()

    /**
     * Returns at once. Every task that reaches the try or catch queues exactly one reply, so a
     * request id is answered either with an HTTP status or with status 0.
     */
    override fun send(request: OnlineRequest) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val targetUrl = URI(request.url)
                // Plain http is accepted only for these three hosts. Any other scheme or host
                // makes require throw, which the catch reports as status 0.
                val isLocalUrl = targetUrl.scheme == "http" && targetUrl.host in listOf("127.0.0.1", "localhost", "10.0.2.2")
                require(targetUrl.scheme == "https" || isLocalUrl)
                connection = (targetUrl.toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = request.method
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    // A redirect is returned as its own 3xx status rather than followed.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                    if (request.token.isNotEmpty()) {
                        setRequestProperty("X-Retro-Token", request.token)
                    }
                    if (request.username.isNotEmpty()) {
                        // HTTP Basic credentials.
                        val credentials = "${request.username}:${request.password}"
                        val encoded = Base64.getEncoder()
                            .encodeToString(credentials.toByteArray(Charsets.UTF_8))
                        setRequestProperty("Authorization", "Basic $encoded")
                    }
                }
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    // The fixed length is the UTF-8 byte count, not the character count. For
                    // example, a body of "é" is one character but two bytes.
                    connection.setFixedLengthStreamingMode(bytes.size)
                    connection.outputStream.use { it.write(bytes) }
                }
                val code = connection.responseCode
                // Non-2xx bodies are read from the error stream; no body yields "{}".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var n = input.read(buf)
                    while (n >= 0) {
                        // The cap is 2,097,152 bytes. If 2,090,000 bytes are buffered and a read
                        // returns 8,192, the total reaches 2,098,192, and the thrown error becomes
                        // a status 0 reply.
                        if (out.size() + n > 2 * 1024 * 1024) error("Response too large")
                        out.write(buf, 0, n)
                        n = input.read(buf)
                    }
                    // The bytes are decoded only after all of them are collected, so a multi-byte
                    // character split across two reads still decodes correctly.
                    out.toString("UTF-8")
                } ?: "{}"
                replies.add(OnlineResponse(request.id, code, body))
            } catch (e: Exception) {
                // Transport failure is reported with status 0.
                replies.add(OnlineResponse(request.id, status = 0, body = "{}"))
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                connection?.disconnect()
            }
        }
    }

    override fun drain(): List<OnlineResponse> {
        val out = mutableListOf<OnlineResponse>()
        while (true) {
            // poll returns null once the queue is empty. Replies added by workers after that point
            // are picked up by the next drain.
            val next = replies.poll() ?: break;
            out.add(next)
        }
        return out
    }

    override fun close() {
        // Interrupts running tasks and discards queued ones, so requests that had not started
        // never produce a reply.
        executor.shutdownNow()
        replies.clear()
    }
}
