/*
 * Result of outboxFailureDisposition mapping an HTTP status: authentication, retry or quarantine.
 */
package app.pelmetia.mobile.background

internal enum class OutboxFailureDisposition {
    AUTHENTICATION,
    RETRY,
    QUARANTINE,
}
