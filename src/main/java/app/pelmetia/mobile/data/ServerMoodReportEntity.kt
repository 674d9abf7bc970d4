/*
 * Holds one mood state with integer confidence, source and observation time for a scan.
 */
package app.pelmetia.mobile.data

data class ServerMoodReportEntity(
    val id: String,
    val accountScope: String,
    val date: String,
    val state: String,
    val confidence: Int,
    val source: String,
    val observedAt: String,
    val scanId: String,
)
