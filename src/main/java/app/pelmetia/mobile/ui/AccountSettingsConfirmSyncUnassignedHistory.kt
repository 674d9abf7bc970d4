/*
 * Wraps the repository's confirmSyncUnassignedHistory in a file-private suspend extension, so it
 * must be called from a coroutine.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository

private suspend fun AccountRepository.runConfirmSyncUnassignedHistory() {
    confirmSyncUnassignedHistory()
}
