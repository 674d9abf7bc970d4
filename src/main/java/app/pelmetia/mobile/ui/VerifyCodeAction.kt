/*
 * Verifies the code against the email, reading both states' current values once, when called.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState

import app.pelmetia.mobile.account.AccountRepository

internal suspend fun verifyCodeAction(repository: AccountRepository, email: MutableState<String>, code: MutableState<String>) {
    repository.verifyCode(email.value, code.value)
}
