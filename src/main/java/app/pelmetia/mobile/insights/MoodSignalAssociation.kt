/*
 * Records one signal-to-mood association at a day lag, with its day counts, coverage, effect size,
 * interval and p-values.
 */
package app.pelmetia.mobile.insights

/**
 * sourceInstanceKey may be null; classifierEligible defaults to false.
 */
data class MoodSignalAssociation(
    val dataType: String,
    val sourceType: String,
    val sourceInstanceKey: String?,
    val lagDays: Int,
    val contrast: MoodAssociationContrast,
    val pairedDays: Int,
    val referenceDays: Int,
    val comparisonDays: Int,
    val coverage: Double,
    val effectSize: Double,
    val confidenceInterval: ClosedFloatingPointRange<Double>,
    val pValue: Double,
    val adjustedPValue: Double,
    val classifierEligible: Boolean = false,
)
