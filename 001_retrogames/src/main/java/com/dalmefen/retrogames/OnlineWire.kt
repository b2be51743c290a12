/*
 * Builds and reads the JSON objects exchanged online. obj and value turn Kotlin values into a
 * JsonObject, and parse turns text back into one. The typed accessors read a field and fall back
 * to a default, instead of throwing, when the key is missing or holds the wrong kind of element.
 * encode percent-escapes a string's UTF-8 bytes, and the receiver extensions at the end forward to
 * the same accessors.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object OnlineWire {
    /**
     * If two pairs share a key, the later pair wins, because associate keeps the last value for
     * each key.
     */
    fun obj(vararg fields: Pair<String, Any?>): JsonObject =
        JsonObject(fields.associate { it.first to value(it.second) })

    /**
     * Only null, JSON elements, strings, booleans and numbers are accepted; any other type, such
     * as a list or map, throws IllegalStateException through error.
     */
    fun value(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        else -> error("Unsupported wire value")
    }

    /**
     * Throws if the text is not valid JSON or if its root is not an object, for example a
     * top-level array.
     */
    fun parse(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    fun text(o: JsonObject, key: String, default: String = ""): String =
        (o[key] as? JsonPrimitive)?.contentOrNull ?: default

    /**
     * A string primitive such as "7" also yields 7, because intOrNull reads the primitive's
     * content; "7.5" or a value beyond Int range gives the default.
     */
    fun int(o: JsonObject, key: String, default: Int = 0): Int =
        (o[key] as? JsonPrimitive)?.intOrNull ?: default

    fun long(o: JsonObject, key: String, default: Long = 0): Long =
        (o[key] as? JsonPrimitive)?.longOrNull ?: default

    fun bool(o: JsonObject, key: String, default: Boolean = false): Boolean =
        (o[key] as? JsonPrimitive)?.booleanOrNull ?: default

    /**
     * A missing key or a non-array value yields an empty array, so callers can iterate without
     * checking for null.
     */
    fun array(o: JsonObject, key: String): JsonArray = o[key] as? JsonArray ?: JsonArray(emptyList())

    fun objectAt(o: JsonObject, key: String): JsonObject =
        o[key] as? JsonObject ?: JsonObject(emptyMap())

    fun encode(value: String): String {
        val output = StringBuilder()
        value.encodeToByteArray().forEach { b ->
            val code = b.toInt() and 0xff
            // Any byte outside A-Z, a-z, 0-9 and -._~ becomes %XY in uppercase hex; a space (32)
            // gives 32/16=2 and 32%16=0, so "%20".
            val safe = code in 'A'.code..'Z'.code || code in 'a'.code..'z'.code ||
                code in '0'.code..'9'.code || code in listOf('-', '.', '_', '~').map(Char::code)
            if (safe) output.append(code.toChar())
            else {
                output.append('%')
                "0123456789ABCDEF"[code / 16].also(output::append)
                "0123456789ABCDEF"[code % 16].also(output::append)
            }
        }
        return output.toString()
    }
}

// Receiver forms of the OnlineWire accessors, as OnlineFeedback and the server call them.
fun JsonObject.text(key: String, default: String = "") = OnlineWire.text(this, key, default)
fun JsonObject.int(key: String, default: Int = 0) = OnlineWire.int(this, key, default)
fun JsonObject.long(key: String, default: Long = 0) = OnlineWire.long(this, key, default)
fun JsonObject.bool(key: String, default: Boolean = false) = OnlineWire.bool(this, key, default)
fun JsonObject.array(key: String) = OnlineWire.array(this, key)
fun JsonObject.objectAt(key: String) = OnlineWire.objectAt(this, key)
