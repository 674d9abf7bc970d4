package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.account.ConnectedSource

// Only records a pending disconnect action for the source; nothing is disconnected here.
private class DisconnectProviderHandler(
    private val pendingProviderAction: MutableState<ProviderSourceAction?>,
) : (ConnectedSource) -> Unit {
    override fun invoke(source: ConnectedSource) {
        // Overwrites any earlier pending action, so only the most recent request remains recorded.
        pendingProviderAction.value = ProviderSourceAction.Disconnect(source)
    }
}
