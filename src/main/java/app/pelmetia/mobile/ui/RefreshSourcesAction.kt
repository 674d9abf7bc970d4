package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository
import kotlinx.coroutines.CoroutineScope

// Refreshes the list of connected sources and waits for the refresh to finish.
private class RefreshSourcesAction(
    private val repository: AccountRepository,
) {
    /**
     * Suspends in the caller's coroutine, so cancelling the caller also cancels the refresh.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        repository.refreshSources()
    }
}
