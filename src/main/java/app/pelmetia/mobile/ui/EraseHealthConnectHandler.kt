package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState

// Marks a Health Connect erase as pending.
private class EraseHealthConnectHandler(
    private val pendingHealthConnectErase: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This handler only ever sets true; nothing here clears it.
        pendingHealthConnectErase.value = true
    }
}
