/*
 * Holds an immutable snapshot of account state in one data class whose fields all have defaults,
 * so AccountState() starts signed out, idle and empty.
 */
package app.pelmetia.mobile.account

/**
 * Changes go through copy, which keeps every field it does not name.
 */
data class AccountState(
    val signedIn: Boolean = false,
    val waitingForCode: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val sources: List<SourceInventoryItem> = emptyList(),
    val accountLabel: String? = null,
    val identities: List<AccountIdentity> = emptyList(),
    val pendingProviderAuthorization: PendingProviderAuthorization? = null,
    val pendingUnassignedSyncCount: Int = 0,
    val unassignedHistoryPreview: List<LocalHistoryPreview> = emptyList(),
    val currentAccountSyncEnabled: Boolean = false,
    val outboxAccountScope: String? = null,
    val activeAccountScope: String? = null,
    val dailySignalsLoading: Boolean = false,
    val dailySignalsLastRefreshedAt: String? = null
)
