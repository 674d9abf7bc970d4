/*
 * Lists the three operations a mood sync can carry.
 */
package app.pelmetia.mobile.data

enum class MoodSyncOperation {
    UPSERT,
    DEACTIVATE,
    DELETE,
}
