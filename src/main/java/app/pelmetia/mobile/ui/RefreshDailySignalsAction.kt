/*
 * Wraps refreshDailySignals as a suspend function taking a CoroutineScope; the scope is unused, so
 * the refresh runs in the caller's coroutine.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository

import kotlinx.coroutines.CoroutineScope

internal class RefreshDailySignalsAction(
    private val accountRepository: AccountRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        accountRepository.refreshDailySignals()
    }
}
