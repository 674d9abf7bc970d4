/*
 * Holds one data type's read result; it counts as succeeded whenever no failure is set, even if
 * value is null.
 */
package app.pelmetia.mobile.health

data class IsolatedHealthRead<T>(
    val dataType: String,
    val value: T? = null,
    val failure: HealthReadFailure? = null,
) {
    val succeeded: Boolean
        get() = failure == null
}
