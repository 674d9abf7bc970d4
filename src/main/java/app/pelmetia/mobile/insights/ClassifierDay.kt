/*
 * One dated day of inputs; sentiment spread and HRV are optional, with hrvProvided flagged
 * separately.
 */
package app.pelmetia.mobile.insights

data class ClassifierDay(
    val date: String,
    val sleepHours: Double,
    val posts: Int,
    val sentiment: Double,
    val steps: Int,
    val sentimentStdev: Double? = null,
    val avgHrv: Double? = null,
    val hrvProvided: Boolean = false
)
