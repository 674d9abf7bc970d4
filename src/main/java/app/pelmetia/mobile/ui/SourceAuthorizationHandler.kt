package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Begins provider authorization for a source, then hands the returned authorization URL, if any,
// to [openProviderAuthorization].
private class SourceAuthorizationHandler(
    private val scope: CoroutineScope,
    private val repository: AccountRepository,
    private val openProviderAuthorization: (String) -> Unit,
) : (String, String?) -> Unit {
    override fun invoke(sourceType: String, identifier: String?) {
        // Returns at once; the request runs in [scope] and is cancelled along with it.
        scope.launch {
            // A null result or null URL opens nothing and signals nothing.
            repository.beginProviderAuthorization(sourceType, identifier)?.authorizationUrl?.let { openProviderAuthorization(it) }
        }
    }
}
