/*
 * One flag each for sleep, activity, sentiment and HRV data.
 */
package app.pelmetia.mobile.insights

data class DataCompleteness(
    val sleep: Boolean,
    val activity: Boolean,
    val sentiment: Boolean,
    val hrv: Boolean
)
