/*
 * Exposes provider reconnection as a source callback that runs in the given scope and opens
 * authorization only when a URL comes back.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.ConnectedSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reconnects a provider, then hands the returned authorization URL, if any, to
// [openProviderAuthorization].
internal class ReconnectProviderHandler(
    private val scope: CoroutineScope,
    private val repository: AccountRepository,
    private val openProviderAuthorization: (String) -> Unit,
) : (ConnectedSource) -> Unit {
    override fun invoke(source: ConnectedSource) {
        scope.launch {
            // A null result or null authorizationUrl ends the chain with nothing opened; the
            // callback runs inside the coroutine, after the reconnect returns.
            repository.reconnectProvider(source)?.authorizationUrl?.let { openProviderAuthorization(it) }
        }
    }
}
