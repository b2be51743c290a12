/*
 * JSON helpers shared by the service and the HTTP layer. They reuse OnlineWire from the desktop module
 * (its receiver accessors text, int, long, bool, array, objectAt among them) and add collections (as
 * arrays) to obj, and demand.
 */
package com.dalmefen.retrogames.server

import com.dalmefen.retrogames.OnlineWire
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

val codec = Json

/**
 * Collections, nested ones included, become JSON arrays; every other value goes through
 * OnlineWire.value.
 */
fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { it.first to value(it.second) })

private fun value(v: Any?): JsonElement = if (v is Iterable<*>) JsonArray(v.map(::value)) else OnlineWire.value(v)

/**
 * Fails the request with the given status and message, which the HTTP layer sends back as they
 * are.
 */
fun demand(condition: Boolean, message: String, status: Int = 400) {
    if (!condition) throw ApiError(status, message)
}
