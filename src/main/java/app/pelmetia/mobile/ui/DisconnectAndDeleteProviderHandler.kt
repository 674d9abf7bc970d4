/*
 * Stores a pending disconnect-and-delete action for a source in Compose state; nothing is
 * disconnected or deleted here.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.account.ConnectedSource

private class DisconnectAndDeleteProviderHandler(
    private val pendingProviderAction: MutableState<ProviderSourceAction?>,
) : (ConnectedSource) -> Unit {
    override fun invoke(source: ConnectedSource) {
        // Overwrites any earlier pending action.
        pendingProviderAction.value = ProviderSourceAction.DisconnectAndDelete(source)
    }
}
