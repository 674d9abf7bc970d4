package app.pelmetia.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.account.SourceInventoryItem

import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.SourcesLazyItem(
    index: Int,
    items: List<SourceInventoryItem>,
    state: AccountState,
    coroutineScope: CoroutineScope,
    repository: AccountRepository,
    openProviderAuthorization: (String) -> Unit,
    deviceId: String?,
    pendingProviderAction: MutableState<ProviderSourceAction?>,
    pendingHealthConnectErase: MutableState<Boolean>,
) {
    val item = items[index]
    // Null when no provider authorization is pending.
    val authorizeChooserSource = state.pendingProviderAuthorization?.sourceType
    // Handlers are rebuilt only when the scope, repository or authorization callback changes.
    val onAuthorize = remember(coroutineScope, repository, openProviderAuthorization) {
        ProviderAuthorizeHandler(coroutineScope, repository, openProviderAuthorization)
    }
    val onDisconnect = remember(coroutineScope, repository) {
        ProviderDisconnectHandler(coroutineScope, repository)
    }
    val onReauthorize = remember(coroutineScope, repository, openProviderAuthorization) {
        ProviderReauthorizeHandler(coroutineScope, repository, openProviderAuthorization)
    }
    val onRefreshNow = remember(coroutineScope, repository) {
        ProviderRefreshHandler(coroutineScope, repository)
    }
    // Remembered without keys, so the handler keeps the first pendingProviderAction state it
    // received.
    val onDismissProviderAction = remember {
        ProviderActionDismissHandler(pendingProviderAction)
    }
    val onSelectProviderAction = remember {
        ProviderActionSelectHandler(pendingProviderAction)
    }
    // Erasing uploaded Health Connect data is only offered for sources this device may erase.
    val onRequestHealthConnectErase = if (canEraseUploadedHealthConnectData(item, deviceId)) {
        // This remember runs only while the item is erasable, so the handler is rebuilt when
        // eligibility returns.
        remember {
            HealthConnectEraseHandler(pendingHealthConnectErase)
        }
    } else {
        null
    }
    // Every row action is disabled while the account state is busy.
    SourceInventoryRow(
        item = item,
        authorizeChooserSource = authorizeChooserSource,
        onAuthorize = onAuthorize,
        onDisconnect = onDisconnect,
        onReauthorize = onReauthorize,
        onRefreshNow = onRefreshNow,
        onDismissProviderAction = onDismissProviderAction,
        onSelectProviderAction = onSelectProviderAction,
        onRequestHealthConnectErase = onRequestHealthConnectErase,
        actionsEnabled = !state.busy,
    )
}
