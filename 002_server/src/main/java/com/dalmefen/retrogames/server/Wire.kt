/*
 * JSON helpers shared by the service and the HTTP layer. They reuse OnlineWire from the first part
 * and add collections (as arrays) to obj, plus the receiver forms of its accessors and demand.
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
 * A missing or wrong-typed value gives the default, so a Room can be built from a mostly empty
 * object.
 */
fun JsonObject.text(key: String, default: String = "") = OnlineWire.text(this, key, default)
fun JsonObject.int(key: String, default: Int = 0) = OnlineWire.int(this, key, default)
fun JsonObject.long(key: String, default: Long = 0) = OnlineWire.long(this, key, default)
fun JsonObject.bool(key: String, default: Boolean = false) = OnlineWire.bool(this, key, default)
fun JsonObject.array(key: String) = OnlineWire.array(this, key)
fun JsonObject.objectAt(key: String) = OnlineWire.objectAt(this, key)

/**
 * Fails the request with the given status and message, which the HTTP layer sends back as they
 * are.
 */
fun demand(condition: Boolean, message: String, status: Int = 400) {
    if (!condition) throw ApiError(status, message)
}
