package app.pelmetia.mobile.insights

/**
 * State classification for a single date.
 */
data class StateClassification(
    val date: String,
    val predictedState: BipolarState,
    val confidence: Double,
    val reasons: List<String>,
    val source: ClassificationSource,
    val isConfirmed: Boolean? = null,
    val selfReportConfidence: Int? = null,
    val selfReportNotes: String? = null,
    val isValidated: Boolean = false,
    val dataCompleteness: DataCompleteness
)
