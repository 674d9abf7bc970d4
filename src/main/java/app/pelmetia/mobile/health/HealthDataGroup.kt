/*
 * Enumerates two health data categories, CORE and CARDIAC.
 */
package app.pelmetia.mobile.health

enum class HealthDataGroup {
    CORE,
    CARDIAC,
}
