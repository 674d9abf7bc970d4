/*
 * Callback that, when invoked, sets the editing state to its captured entry.
 */
package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.data.MoodEntryEntity

private class EditEntryAction(private val entry: MoodEntryEntity, private val editing: MutableState<MoodEntryEntity?>) : () -> Unit {
    override fun invoke() { editing.value = entry }
}
