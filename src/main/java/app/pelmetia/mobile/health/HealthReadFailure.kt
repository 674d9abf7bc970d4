/*
 * Records which data type failed to read and whether permission caused it.
 */
package app.pelmetia.mobile.health

data class HealthReadFailure(
    val dataType: String,
    val permissionFailure: Boolean,
)
