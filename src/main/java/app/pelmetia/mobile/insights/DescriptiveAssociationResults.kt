/*
 * Bundles mood-signal and signal-pair associations with entries lacking enough data, plus
 * minimum-day thresholds defaulting to 5 and 14 and a fixed disclaimer.
 */
package app.pelmetia.mobile.insights

data class DescriptiveAssociationResults(
    val moodSignals: List<MoodSignalAssociation>,
    val signalPairs: List<SignalPairAssociation>,
    val insufficientData: List<InsufficientAssociationData>,
    val minimumMoodDaysPerGroup: Int = 5,
    val minimumSignalPairDays: Int = 14,
    val disclaimer: String = "Associations are descriptive and do not change the production classifier."
)
