/*
 * Describes one connected source as plain data, keeping timestamps as strings; sourceInstanceKey
 * and sourceId default to null.
 */
package app.pelmetia.mobile.account

data class ConnectedSource(
    val id: Int,
    val sourceType: String,
    val displayName: String?,
    val status: String,
    val lastSuccessfulAt: String?,
    val freshnessDeadline: String?,
    val sourceInstanceKey: String? = null,
    val sourceId: String? = null
)
