package app.pelmetia.mobile.account

/** Outcome of a provider sync. */
data class ProviderSyncResult(
    val pulled: Boolean,
    val recordCount: Int,
    val summary: String,
)
