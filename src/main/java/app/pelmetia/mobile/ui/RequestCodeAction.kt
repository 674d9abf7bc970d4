/*
 * Requests a code for the email value read from the state at call time.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState

import app.pelmetia.mobile.account.AccountRepository

internal suspend fun requestCodeAction(repository: AccountRepository, email: MutableState<String>) {
    repository.requestCode(email.value)
}
