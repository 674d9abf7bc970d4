/*
 * Builds the JSON sync payload for one mood entry, wrapped as {"json": {"records": [record]}}, and
 * reads payloads of that shape back. The readers answer whether a payload holds a mood record, a
 * given entry's mood record, or an aggregate record matching a date/type id. Another reader pulls
 * the entry id out of a delete tombstone. Any parse failure in a reader yields false or null
 * instead of throwing.
 */
package app.pelmetia.mobile.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default operation checks deleted before active, so a deleted entry gives DELETE even when
 * still active, and an inactive undeleted one gives DEACTIVATE.
 */
fun moodSyncPayload(
    entry: MoodEntryEntity,
    deviceId: String,
    timezone: String = ZoneId.systemDefault().id,
    operation: MoodSyncOperation = when {
        entry.active && !entry.deleted -> MoodSyncOperation.UPSERT
        entry.deleted -> MoodSyncOperation.DELETE
        else -> MoodSyncOperation.DEACTIVATE
    },
): String {
    // Values go out only for an UPSERT of a live entry, so an explicit UPSERT for an inactive
    // entry sends nulls like a tombstone.
    val publishValues = operation == MoodSyncOperation.UPSERT && entry.active && !entry.deleted
    val item = JSONObject()
        .put("dataType", "mood_selfreport")
        .put("value", if (publishValues) entry.confidence else JSONObject.NULL)
        .put("stringValue", if (publishValues) entry.state else JSONObject.NULL)
        .put("unit", if (publishValues) "percent" else JSONObject.NULL)
        .put("source", "manual")
        .put("deviceId", deviceId)
        .put("sampleUuid", entry.id)
        .put("capturedAt", capturedAtWithinEntryDate(entry, timezone))
        .put("tzIdentifier", timezone)
        .put("metadata", JSONObject().put("operation", operation.name.lowercase()))
    val json = JSONObject().put("records", JSONArray().put(item))
    return JSONObject().put("json", json).toString()
}

fun capturedAtWithinEntryDate(entry: MoodEntryEntity, timezone: String): String {
    // An unknown zone id falls back to the system zone, while the payload still reports the given
    // string.
    val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
    val parsed = runCatching { Instant.parse(entry.capturedAt) }.getOrNull()
    // A capturedAt that parses and falls on entry.date in that zone is kept. Otherwise noon of
    // entry.date is used, and a malformed entry.date throws.
    if (parsed?.atZone(zone)?.toLocalDate()?.toString() == entry.date) return parsed.toString()
    return LocalDate.parse(entry.date).atTime(12, 0).atZone(zone).toInstant().toString()
}

internal fun isMoodPayloadForEntry(payload: String, entryId: String): Boolean = runCatching {
    val records = JSONObject(payload).getJSONObject("json").getJSONArray("records")
    (0 until records.length()).any {
        val record = records.getJSONObject(it)
        record.optString("dataType") == "mood_selfreport" && record.optString("sampleUuid") == entryId
    }
}.getOrDefault(false)

internal fun isMoodPayload(payload: String): Boolean = runCatching {
    val records = JSONObject(payload).getJSONObject("json").getJSONArray("records")
    (0 until records.length()).any {
        records.getJSONObject(it).optString("dataType") == "mood_selfreport"
    }
}.getOrDefault(false)

internal fun isAggregatePayloadForHealthId(payload: String, healthId: String): Boolean = runCatching {
    // The id splits at its first bar, so "d|steps" gives date "d" and type "steps". A missing bar
    // or a bar at index 0 gives false.
    val separator = healthId.indexOf('|')
    if (separator <= 0) return@runCatching false
    val date = healthId.substring(0, separator)
    val dataType = healthId.substring(separator + 1)
    val records = JSONObject(payload).getJSONObject("json").getJSONArray("records")
    (0 until records.length()).any {
        val record = records.getJSONObject(it)
        record.optString("date") == date && record.optString("dataType") == dataType
    }
}.getOrDefault(false)

public fun deleteMoodTombstoneEntryId(payload: String): String? = runCatching {
    val records = JSONObject(payload).getJSONObject("json").getJSONArray("records")
    if (records.length() != 1) return@runCatching null
    val record = records.getJSONObject(0)
    val metadata = record.optJSONObject("metadata") ?: return@runCatching null
    val entryId = record.optString("sampleUuid")
    // The shape of the DELETE record from moodSyncPayload is required exactly. A missing
    // sampleUuid reads as blank through optString.
    if (
        entryId.isBlank() ||
        record.optString("dataType") != "mood_selfreport" ||
        metadata.length() != 1 ||
        metadata.optString("operation") != MoodSyncOperation.DELETE.name.lowercase() ||
        !record.isNull("value") ||
        !record.isNull("stringValue") ||
        !record.isNull("unit")
    ) {
        return@runCatching null
    }
    entryId
}.getOrNull()
