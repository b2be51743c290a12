/*
 * Serves every path through one handler that passes JSON requests on to OnlineService. Each
 * request is size-checked, scanned for nesting depth and parsed into a JSON object. Its query
 * string, token and client address are then pulled out before service.handle gets them. Whatever
 * handle returns, or an error object built from the thrown exception, is written back as JSON with
 * the chosen status. Requests run on a four-thread pool, and close shuts down the listener, the
 * pool and the service together.
 */
package com.dalmefen.retrogames.server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.jsonObject

class OnlineHttpServer(
    val service: OnlineService,
    port: Int = 8765,
    bind: String = "127.0.0.1",
) : AutoCloseable {
    private val executor = Executors.newFixedThreadPool(4)
    private val http = HttpServer.create(InetSocketAddress(bind, port), 32).apply { executor = this@OnlineHttpServer.executor }

    init {
        http.createContext("/") { exchange ->
            var status = 200
            val response = try {
                // A declared length over 256 KiB is refused before any of the body is read.
                val contentLength = exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
                if (contentLength != null && contentLength > 262144L) {
                    throw ApiError(413, "Request is too large")
                }
                // Reading one byte past the limit catches bodies that omit or understate their
                // length: a 262145-byte body ends in a 413.
                val bytes = exchange.requestBody.use { it.readNBytes(262145) }
                if (bytes.size > 262144) throw ApiError(413, "Request is too large")
                // Reject deeply nested JSON before parsing, ignoring brackets inside strings
                var depth = 0
                var inString = false
                var escaped = false
                // Brackets inside quoted strings are skipped, and an escaped quote does not end
                // the string, so {"a":"[[["} only reaches depth 1. The 33rd nested open bracket
                // fails.
                for (byte in bytes) {
                    val c = byte.toInt().toChar()
                    if (inString) {
                        when {
                            escaped -> escaped = false
                            c == '\\' -> escaped = true
                            c == '"' -> inString = false
                        }
                    } else when (c) {
                        '"' -> inString = true
                        '{', '[' -> if (++depth > 32) throw ApiError(400, "JSON nesting limit exceeded")
                        '}', ']' -> depth--
                    }
                }
                // An empty body becomes obj() without parsing, and any parse failure or non-object
                // top level becomes a 400.
                val body = if (bytes.isEmpty()) obj() else try {
                    codec.parseToJsonElement(String(bytes)).jsonObject
                } catch (_: Exception) {
                    throw ApiError(400, "JSON object required")
                }
                // Each pair splits at its first '='. A missing value becomes empty, and a repeated
                // key keeps its last value. Bad percent escapes throw IllegalArgumentException,
                // which ends in a 400.
                val query = (exchange.requestURI.rawQuery ?: "").split('&').filter(String::isNotEmpty)
                    .associate { URLDecoder.decode(it.split('=', limit = 2)[0], "UTF-8") to URLDecoder.decode(it.split('=', limit = 2).getOrElse(1) { "" }, "UTF-8") }
                // X-Retro-Token wins; otherwise Authorization is used with a leading "Bearer "
                // removed, or else an empty string.
                val secret = exchange.requestHeaders.getFirst("X-Retro-Token")
                    ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
                // The override is honoured only from a loopback peer, and only when it is shaped
                // like an IP literal; otherwise the socket's own address is used.
                val forwardedAddress = exchange.requestHeaders.getFirst("X-Retro-Client")
                    ?.takeIf {
                        exchange.remoteAddress.address.isLoopbackAddress &&
                            it.length in 2..64 &&
                            it.all { character -> character in "0123456789abcdefABCDEF:." }
                    }
                service.handle(
                    exchange.requestMethod, exchange.requestURI.path, body, secret, query,
                    forwardedAddress ?: exchange.remoteAddress.address.hostAddress,
                )
            } catch (error: ApiError) {
                status = error.status
                obj("error" to error.message, "status" to status)
            } catch (_: IllegalArgumentException) {
                status = 400
                obj("error" to "Malformed request field", "status" to status)
            } catch (_: Exception) {
                status = 500
                System.err.println("Online service request failed; no request data logged")
                obj("error" to "Service unavailable; retry later", "status" to status)
            }
            val bytes = response.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.responseHeaders.set("Cache-Control", "no-store")
            exchange.responseHeaders.set("X-Content-Type-Options", "nosniff")
            // Closing the connection keeps any unread remainder of an oversized body from being
            // reused.
            if (status == 413) exchange.responseHeaders.set("Connection", "close")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /**
     * This is read from the bound address, so binding port 0 reports the port actually assigned.
     */
    val port get() = http.address.port
    fun start() = http.start()
    /**
     * Stops listening with no grace period, interrupts the worker pool, then closes the service.
     */
    override fun close() {
        http.stop(0)
        executor.shutdownNow()
        service.close()
    }
}
