/*
 * Starts the online service from command-line flags and keeps it running until the process shuts
 * down.
 */
package com.dalmefen.retrogames.server

import java.nio.file.Files
import java.nio.file.Path

fun main(args: Array<String>) {
    // Flags come as name/value pairs, so an odd number of arguments fails the require, and a
    // repeated flag keeps its last value.
    val options = args.toList().chunked(2).associate { chunk ->
        require(chunk.size == 2) { "Use --port N --db FILE --bind IP" }
        chunk[0] to chunk[1]
    }
    require(options.keys.all { it in setOf("--port", "--db", "--bind") }) { "Unknown argument" }
    val db = Path.of(options["--db"] ?: "retrogames.sqlite3").toAbsolutePath()
    Files.createDirectories(db.parent)
    val service = OnlineService(db)
    val server = OnlineHttpServer(service, options["--port"]?.toInt() ?: 8765, options["--bind"] ?: "127.0.0.1")
    // The hook closes the server, which also closes the service.
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    server.start()
    println("RetroGames private online service listening on ${options["--bind"] ?: "127.0.0.1"}:${server.port}")
}
