package app.pelmetia.mobile.account

/**
 * Holds one dated mood state with an integer confidence, a source and an observation time.
 */
data class ServerMoodReport(
    val date: String,
    val state: String,
    val confidence: Int,
    val source: String,
    val observedAt: String,
)
