/*
 * Helpers for reading integers and booleans from JSON objects with defaults, and for building JSON
 * arrays from integer or boolean sequences.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Returns fallback when the key is absent or the value isn't an integer; a nested object or array
 * makes jsonPrimitive throw.
 */
fun JsonObject.num(key: String, fallback: Int = 0) = this[key]?.jsonPrimitive?.intOrNull ?: fallback
fun JsonObject.flag(key: String, fallback: Boolean = false) = this[key]?.jsonPrimitive?.booleanOrNull ?: fallback

fun numbers(values: Iterable<Int>) = JsonArray(values.map { JsonPrimitive(it) })
fun flags(values: Iterable<Boolean>) = JsonArray(values.map { JsonPrimitive(it) })
// Receiver forms, as OnlineTableturfSession calls them; JvmName keeps them apart from the above.
@JvmName("numbersOf") fun Iterable<Int>.numbers() = numbers(this)
@JvmName("flagsOf") fun Iterable<Boolean>.flags() = flags(this)
