/*
 * Lists four kinds of health permission request; their declaration order sets each ordinal and the
 * order of entries.
 */
package app.pelmetia.mobile.ui

internal enum class HealthPermissionRequest {
    CORE,
    CARDIAC,
    BACKGROUND,
    HISTORY,
}
