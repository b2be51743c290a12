/*
 * Persists an idle Plinko game's progress as one versioned JSON record under a single storage key,
 * and adds offline earnings when progress is loaded. load reads the record, credits the time away
 * at the last saved coins-per-second rate, writes the result back and remembers its revision. save
 * writes only if the stored revision still equals the remembered one, so load must run before
 * saving over an existing record. Timestamps never move backward, and a record with an unknown
 * version blocks saves until the next load.
 */
package com.dalmefen.retrogames

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class PlinkoProgressStore(
    private val storage: Storage,
    private val now: () -> Long,
) {
    /**
     * If reading storage throws, a fresh snapshot is returned and observedRevision keeps its
     * earlier value.
     */
    fun load(): PlinkoProgressSnapshot {
        // Cleared so the version is judged again on each load; decode sets it again when the
        // stored version is not 1.
        unsupported = false
        val old = runCatching { read() }.getOrElse { return PlinkoProgressSnapshot() }
        if (unsupported) return PlinkoProgressSnapshot()
        // Never earlier than the stored savedAt, so a clock set back cannot give negative time
        // away.
        val timestamp = currentTime().coerceAtLeast(old?.savedAt ?: 0L)
        observedRevision = old?.revision
        val previous = old?.snapshot ?: PlinkoProgressSnapshot()
        // Offline earnings: time away (capped) multiplied by the last recorded average rate.
        val awaySeconds = if (old == null) 0.0 else {
            (timestamp - old.savedAt).coerceAtMost(MAX_AWAY_MS) / 1000.0
        }
        val lastAverageCps = old?.lastAverageCps ?: 0.0
        // Example: saved 10 hours ago at 2.0 coins per second gives 28,800 s after the cap, and an
        // award of 57,600.
        val rawAward = if (awaySeconds != 0.0 && lastAverageCps != 0.0) {
            (lastAverageCps * awaySeconds).coerceAtMost(Double.MAX_VALUE)
        } else {
            0.0
        }
        val cash = add(previous.cash, rawAward)
        // Taken after the saturating add, so when cash is pinned at Double.MAX_VALUE, only the
        // part that fit is credited to lifetimeEarned and offlineAward.
        val awarded = cash - previous.cash
        val loaded = previous.copy(
            cash = cash,
            lifetimeEarned = add(previous.lifetimeEarned, awarded),
            sessionGrossCoins = 0.0,
            sessionActiveSeconds = 0.0,
            offlineAward = awarded,
        )
        // Session counters are zeroed but the old rate is kept, so a save made before any active
        // time reuses it.
        val next = Record(loaded, timestamp, (old?.revision ?: 0L) + 1L, lastAverageCps)
        // If the write fails, the award is dropped and the unchanged progress is returned, so the
        // same time away can be credited on a later load.
        return if (write(next)) loaded else previous.copy(offlineAward = 0.0)
    }

    fun save(snapshot: PlinkoProgressSnapshot): Boolean {
        // Negative or non-finite values, a wrong level count or a bad quantity are rejected before
        // storage is touched.
        if (unsupported || !snapshot.isValid()) return false
        val current = runCatching { read() }.getOrElse { return false }
        // Refuse to overwrite a save that changed since it was last read or written here.
        if (unsupported || current?.revision != observedRevision) return false
        val timestamp = currentTime().coerceAtLeast(current?.savedAt ?: 0L)
        // Example: 300 coins over 60 active seconds stores 5.0 per second. With no active time,
        // the stored rate carries over, and an overflow to infinity is clamped to
        // Double.MAX_VALUE.
        val average = if (snapshot.sessionActiveSeconds > 0.0) {
            snapshot.sessionGrossCoins / snapshot.sessionActiveSeconds
        } else {
            current?.lastAverageCps ?: 0.0
        }.coerceAtMost(Double.MAX_VALUE)
        val next = Record(
            snapshot.copy(offlineAward = 0.0),
            timestamp,
            (current?.revision ?: 0L) + 1L,
            average,
        )
        return write(next)
    }

    private data class Record(
        val snapshot: PlinkoProgressSnapshot,
        val savedAt: Long,
        val revision: Long,
        val lastAverageCps: Double,
    )

    /**
     * Revision last read by load or written here; save compares the stored revision against it.
     */
    private var observedRevision: Long? = null
    /**
     * Timestamp of the last successful write, used as a floor for the clock.
     */
    private var clockFloor = 0L
    /**
     * Set when the stored version is not 1, which blocks save until load clears it.
     */
    private var unsupported = false

    private fun currentTime(): Long {
        // A throwing clock counts as 0, and values are clamped to the range that decode accepts.
        val raw = runCatching { now() }.getOrDefault(0L).coerceIn(0L, MAX_TIMESTAMP)
        return raw.coerceAtLeast(clockFloor)
    }

    private fun read(): Record? = decode(storage.read(KEY))

    private fun write(record: Record): Boolean = runCatching {
        val value = buildJsonObject {
            put("version", 1)
            put("revision", record.revision)
            put("savedAtMs", record.savedAt)
            put("lastAverageCps", record.lastAverageCps)
            put("cash", record.snapshot.cash)
            put("lifetimeEarned", record.snapshot.lifetimeEarned)
            put("levels", JsonArray(record.snapshot.levels.map(::JsonPrimitive)))
            put("purchaseQuantity", record.snapshot.purchaseQuantity)
            put("activeSeconds", record.snapshot.activeSeconds)
            put("sessionGrossCoins", record.snapshot.sessionGrossCoins)
            put("sessionActiveSeconds", record.snapshot.sessionActiveSeconds)
        }.toString()
        storage.write(KEY, value)
        // Updated only after storage.write returns, so a throwing write leaves the revision and
        // the clock floor as they were.
        observedRevision = record.revision
        clockFloor = record.savedAt
    }.isSuccess

    private fun decode(encoded: String?): Record? {
        encoded ?: return null
        // Oversized text is treated like a missing save.
        if (encoded.length > MAX_SAVE_CHARS) return null
        // Any missing field, string-typed value, out-of-range number or failed check makes the
        // record decode as null, the same as an absent save.
        return runCatching {
            val root = Json.parseToJsonElement(encoded).jsonObject
            val version = root.integer("version")
            if (version != 1L) {
                // The return leaves decode directly because runCatching is inline; the flag makes
                // load return a fresh snapshot and makes save refuse.
                unsupported = true
                return null
            }
            val snapshot = PlinkoProgressSnapshot(
                cash = root.number("cash"),
                lifetimeEarned = root.number("lifetimeEarned"),
                levels = root.getValue("levels").jsonArray.map { element ->
                    val primitive = element.jsonPrimitive
                    require(!primitive.isString)
                    primitive.int
                },
                purchaseQuantity = root.integer("purchaseQuantity").toInt(),
                activeSeconds = root.number("activeSeconds"),
                sessionGrossCoins = root.number("sessionGrossCoins"),
                sessionActiveSeconds = root.number("sessionActiveSeconds"),
            )
            // Checked on the Long before toInt, since 4,294,967,297 would otherwise truncate to 1
            // and pass.
            require(root.integer("purchaseQuantity") in listOf(1L, 10L) && snapshot.isValid())
            val saved = root.integer("savedAtMs")
            val revision = root.integer("revision")
            // Keeping the revision below Long.MAX_VALUE means the +1 in load and save cannot
            // overflow.
            require(saved in 0..MAX_TIMESTAMP && revision in 0..Long.MAX_VALUE - 1L)
            Record(snapshot, saved, revision, root.number("lastAverageCps"))
        }.getOrNull()
    }

    private fun PlinkoProgressSnapshot.isValid(): Boolean{
        val decimals = listOf(
            cash,
            lifetimeEarned,
            activeSeconds,
            sessionGrossCoins,
            sessionActiveSeconds,
        )
        return decimals.all(::decimal) &&
            levels.size == 5 &&
            levels.all { it >= 0 } &&
            purchaseQuantity in listOf(1, 10) &&
            sessionActiveSeconds <= activeSeconds
    }

    private fun JsonObject.number(name: String): Double {
        val primitive = getValue(name).jsonPrimitive
        require(!primitive.isString)
        val value = primitive.double
        require(decimal(value))
        return value
    }

    private fun JsonObject.integer(name: String): Long {
        val primitive = getValue(name).jsonPrimitive
        require(!primitive.isString)
        return primitive.long
    }

    private fun decimal(value: Double): Boolean = value.isFinite() && value >= 0.0

    /**
     * Saturates at Double.MAX_VALUE instead of reaching infinity, which keeps totals finite so the
     * record passes decimal when it is decoded again.
     */
    private fun add(a: Double, b: Double): Double = if (Double.MAX_VALUE - b < a) Double.MAX_VALUE else a + b

    companion object {
        const val KEY = "plinko.idle.progress.v1"
        /**
         * Eight hours.
         */
        const val MAX_AWAY_MS = 8L * 60L * 60L * 1_000L
        private const val MAX_SAVE_CHARS = 8192
        private const val MAX_TIMESTAMP = 253_402_300_799_999L
    }
}
