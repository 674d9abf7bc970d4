/*
 * Lists the states checked before using Health Connect.
 */
package app.pelmetia.mobile.health

enum class HealthConnectAvailability { AVAILABLE, UPDATE_REQUIRED, UNAVAILABLE }
