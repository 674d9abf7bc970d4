/*
 * Builds pipe-joined string keys that identify daily health values and sync identities.
 */
package app.pelmetia.mobile.data

fun healthDailyId(date: String, dataType: String): String = "$date|$dataType"

/**
 * A null accountScope becomes the literal unassigned segment.
 */
fun aggregateSyncIdentityId(
    accountScope: String?,
    sourceInstanceKey: String,
    date: String,
    dataType: String
): String = "${accountScope ?: "unassigned"}|$sourceInstanceKey|$date|$dataType"
