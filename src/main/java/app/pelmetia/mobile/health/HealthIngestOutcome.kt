/*
 * Three possible results of a health ingest attempt: collected, skipped or retry.
 */
package app.pelmetia.mobile.health

enum class HealthIngestOutcome {
    COLLECTED,
    SKIPPED,
    RETRY,
}
