/*
 * Forwards to the repository's deleteAccount, so any exception it throws reaches the caller.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository

internal suspend fun deleteAccountAction(repository: AccountRepository) {
    repository.deleteAccount()
}
