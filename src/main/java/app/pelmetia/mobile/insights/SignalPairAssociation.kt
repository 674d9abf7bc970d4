/*
 * Holds one correlation between two data types, each tied to a source type and an optional
 * instance key, over a count of paired days.
 */
package app.pelmetia.mobile.insights

/**
 * Two instances are equal only when every field matches, including null instance keys and the
 * eligibility flag.
 */
data class SignalPairAssociation(
    val leftDataType: String,
    val rightDataType: String,
    val leftSourceType: String,
    val rightSourceType: String,
    val leftSourceInstanceKey: String?,
    val rightSourceInstanceKey: String?,
    val pairedDays: Int,
    val correlation: Double,
    // Not eligible for classifier input unless set.
    val classifierEligible: Boolean = false,
)
