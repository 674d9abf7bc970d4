/*
 * Renders one mood history entry as a title, its date and a row of three buttons. Edit and Delete
 * only store this entry in the caller-supplied editing or deleting state, leaving any follow-up to
 * whatever reads that state. The middle button's click handler is built by ToggleActiveAction from
 * the scope, dao, device id, account scope and context passed in.
 */
package app.pelmetia.mobile.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity

import kotlinx.coroutines.CoroutineScope

@Composable
fun HistoryItem(
    entry: MoodEntryEntity,
    scope: CoroutineScope,
    dao: MoodDao,
    deviceId: String,
    accountScope: String?,
    context: Context,
    editing: MutableState<MoodEntryEntity?>,
    deleting: MutableState<MoodEntryEntity?>,
) {
    Column(Modifier.fillMaxWidth()) {
        // Inactive entries show "Inactive" instead of their state, and the toggle label below
        // changes the same way.
        Text(if (entry.active) entry.state else "Inactive", style = MaterialTheme.typography.titleMedium)
        Text(entry.date, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { editing.value = entry }) { Text("Edit") }
            // Deactivate/Reactivate acts at once, with no confirmation.
            Button(onClick = ToggleActiveAction(scope, entry, dao, deviceId, accountScope, context)) {
                with(ToggleButtonLabel(entry)) { Label() }
            }
            // Only records the target here; no row is removed, so the entry stays listed until
            // whatever holds deleting acts on it.
            Button(onClick = { deleting.value = entry }) { Text("Delete") }
        }
    }
}
