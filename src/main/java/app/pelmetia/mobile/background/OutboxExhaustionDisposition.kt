/*
 * Result of outboxExhaustionDisposition: retry the entry, or quarantine it.
 */
package app.pelmetia.mobile.background

internal enum class OutboxExhaustionDisposition {
    RETRY,
    QUARANTINE,
}
