package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.ConnectedSource

/**
 * Holds the source chosen for a disconnect, with or without data deletion, until the user confirms
 * or cancels. Sealed, so an exhaustive when over actions needs a branch per subtype.
 */
internal sealed interface ProviderSourceAction {
    val source: ConnectedSource

    data class Disconnect(override val source: ConnectedSource) : ProviderSourceAction

    data class DisconnectAndDelete(override val source: ConnectedSource) : ProviderSourceAction
}
