/*
 * Performs a provider-source action through the repository, picking disconnect or
 * disconnect-and-delete by action type, then clears the pending action.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState

import app.pelmetia.mobile.account.AccountRepository

private suspend fun performProviderSourceAction(
    action: ProviderSourceAction,
    repository: AccountRepository,
    pendingProviderAction: MutableState<ProviderSourceAction?>,
) {
    when (action) {
        is ProviderSourceAction.Disconnect -> repository.disconnectProvider(action.source)
        is ProviderSourceAction.DisconnectAndDelete -> repository.disconnectAndDeleteProvider(action.source)
    }
    // Runs only once the repository call returns; an exception leaves the action pending.
    pendingProviderAction.value = null
}
