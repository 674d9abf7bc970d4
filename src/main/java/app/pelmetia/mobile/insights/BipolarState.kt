/*
 * Lists mood states with their wire text and maps wire text back to a state.
 */
package app.pelmetia.mobile.insights

enum class BipolarState(val wireName: String) {
    PSYCHOSIS("Psychosis"),
    MIXED_EPISODE("Mixed Episode"),
    MANIA("Mania"),
    HYPOMANIA("Hypomania"),
    EUTHYMIA("Euthymia"),
    DYSTHYMIA("Dysthymia"),
    MODERATE_DEPRESSION("Moderate Depression"),
    SEVERE_DEPRESSION("Severe Depression"),
    UNKNOWN("Unknown");

    companion object {
        /**
         * Exact, case-sensitive match; unmatched text yields UNKNOWN instead of an error.
         */
        fun fromWireName(value: String): BipolarState =
            entries.firstOrNull { it.wireName == value } ?: UNKNOWN
    }
}
