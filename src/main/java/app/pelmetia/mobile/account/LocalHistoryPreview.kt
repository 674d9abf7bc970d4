/*
 * Pairs one category with its local item count and optional earliest and latest dates.
 */
package app.pelmetia.mobile.account

data class LocalHistoryPreview(
    val category: String,
    val count: Int,
    val earliestDate: String?,
    val latestDate: String?,
)
