package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.ConnectedSource

/**
 * Sealed, so an exhaustive when over actions needs a branch per subtype.
 */
internal sealed interface ProviderSourceAction {
    val source: ConnectedSource

    data class Disconnect(override val source: ConnectedSource) : ProviderSourceAction

    data class DisconnectAndDelete(override val source: ConnectedSource) : ProviderSourceAction
}
