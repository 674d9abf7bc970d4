/*
 * Callback that, when invoked, stores its captured entry in deleting to mark it pending deletion.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.data.MoodEntryEntity

private class RequestDeleteAction(private val entry: MoodEntryEntity, private val deleting: MutableState<MoodEntryEntity?>) : () -> Unit {
    override fun invoke() { deleting.value = entry }
}
