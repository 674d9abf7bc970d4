/*
 * Pure decision helpers for outbox delivery: which entry kinds may be sent, and how a failed HTTP
 * status or repeated transient failures map to authentication handling, retry or quarantine.
 */
package app.pelmetia.mobile.background

private const val MAX_TRANSIENT_ATTEMPTS = 5

internal fun eligibleOutboxKinds(syncHealth: Boolean): List<String> =
    buildList {
        add("mobile_sync")
        if (syncHealth) add("aggregate_v2")
    }

internal fun outboxFailureDisposition(status: Int): OutboxFailureDisposition =
    when (status) {
        401, 403 -> OutboxFailureDisposition.AUTHENTICATION
        408, 425, 429 -> OutboxFailureDisposition.RETRY
        in 500..599 -> OutboxFailureDisposition.RETRY
        else -> OutboxFailureDisposition.QUARANTINE
    }

internal fun outboxExhaustionDisposition(
    _kind: String,
    attemptsAfterFailure: Int,
): OutboxExhaustionDisposition =
    if (attemptsAfterFailure < MAX_TRANSIENT_ATTEMPTS) {
        OutboxExhaustionDisposition.RETRY
    } else {
        OutboxExhaustionDisposition.QUARANTINE
    }
