/*
 * Erases uploaded Health Connect data through the repository, then clears the pending-erase flag;
 * if the erase throws, the flag stays set.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState

import app.pelmetia.mobile.account.AccountRepository

private suspend fun eraseHealthConnectData(
    repository: AccountRepository,
    pendingHealthConnectErase: MutableState<Boolean>,
) {
    repository.eraseUploadedHealthConnectData()
    pendingHealthConnectErase.value = false
}
