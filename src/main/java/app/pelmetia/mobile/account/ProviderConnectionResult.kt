package app.pelmetia.mobile.account

/** A provider connection and its status. */
data class ProviderConnectionResult(
    val id: Int?,
    val sourceType: String,
    val sourceId: String,
    val displayName: String?,
    val status: String,
)
