/*
 * Records why an association for one data source, lag and mood contrast could not be computed,
 * with a reason code and text; status defaults to "insufficient_data".
 */
package app.pelmetia.mobile.insights

data class InsufficientAssociationData(
    val dataType: String,
    val sourceType: String,
    val sourceInstanceKey: String?,
    val lagDays: Int,
    val contrast: MoodAssociationContrast,
    val reasonCode: String,
    val reason: String,
    val status: String = "insufficient_data",
)
