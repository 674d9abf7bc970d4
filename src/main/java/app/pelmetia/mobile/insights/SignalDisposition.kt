package app.pelmetia.mobile.insights

/**
 * Equality, hashing and copy cover every field, so two dispositions that differ only in one
 * source's posture or in unevaluatedReason are distinct.
 */
data class SignalDisposition(
    val dataType: String,
    val displayName: String,
    val sources: Set<String>,
    val valueKind: String,
    val unit: String,
    val minimum: Double?,
    val maximum: Double?,
    val integer: Boolean,
    val consentTier: String,
    val retention: String,
    val backfill: String,
    val localProcessing: String,
    val cloudSync: String,
    val serverProcessing: String,
    val classifierPosture: String,
    // Per-source classifier posture for this data type.
    val classifierPostureBySource: Map<String, String>,
    val eraseScope: String,
    // When non-null, the reason the type is not evaluated.
    val unevaluatedReason: String?,
)
