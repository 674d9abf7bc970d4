/*
 * Starts a provider sync for a source in the given scope; invoke returns before the sync finishes
 * and its result is not used.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.ConnectedSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SyncProviderHandler(
    private val scope: CoroutineScope,
    private val repository: AccountRepository,
) : (ConnectedSource) -> Unit {
    override fun invoke(source: ConnectedSource) {
        scope.launch { repository.syncProvider(source) }
    }
}
