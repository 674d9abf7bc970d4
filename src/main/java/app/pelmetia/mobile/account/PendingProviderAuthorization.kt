/*
 * Records a pending provider authorization with its start time and optional identifiers and nonce.
 */
package app.pelmetia.mobile.account

/**
 * Expiry defaults to ten minutes after start, e.g. a start of 1,000 ms gives 601,000 ms.
 */
data class PendingProviderAuthorization(
    val sourceType: String,
    val initiatedAtEpochMs: Long,
    val expiresAtEpochMs: Long = initiatedAtEpochMs + 10 * 60 * 1000,
    val sessionFingerprint: String? = null,
    val providerIdentifier: String? = null,
    val sourceRowId: Int? = null,
    val completionNonce: String? = null,
)
