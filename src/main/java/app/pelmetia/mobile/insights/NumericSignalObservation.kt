/*
 * One dated numeric reading of a signal, with unit and source.
 */
package app.pelmetia.mobile.insights

data class NumericSignalObservation(
    val date: String,
    val dataType: String,
    val value: Double,
    val unit: String,
    val sourceType: String,
    val sourceInstanceKey: String? = null,
)
