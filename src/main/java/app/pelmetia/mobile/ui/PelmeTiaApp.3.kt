package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import kotlinx.coroutines.launch

/**
 * Lists stored mood entries with export, edit and delete actions; deviceId and accountScope are
 * only passed through to each data operation.
 */
@Composable
private fun HistoryScreen(dao: MoodDao, deviceId: String, accountScope: String, modifier: Modifier = Modifier) {
    // Starting from an empty list means the first frame shows the "no records" message until the
    // DAO emits.
    val entries by dao.observeHistory().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // A non-null entry opens its dialog and null closes it; remember keeps this across
    // recompositions but not configuration changes.
    var editing by remember { mutableStateOf<MoodEntryEntity?>(null) }
    var deleting by remember { mutableStateOf<MoodEntryEntity?>(null) }

    LazyColumn(modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text("Historial", style = MaterialTheme.typography.headlineSmall)
        }

        if (entries.isEmpty()) {
            item { Text("Aún no hay registros.") }
        }
        // Keying by id keeps row state tied to its entry when the list changes; duplicate ids make
        // LazyColumn throw.
        items(entries, key = { it.id }) { e ->
            HistoryEntryRow(
                entry = e,
                onMarkExported = { scope.launch { markMoodExported(dao, deviceId, accountScope, e.id) } },
                onEdit = { editing = e },
                onDelete = { deleting = e },
            )
        }
    }

    // Editor del registro seleccionado.
    editing?.let { original ->
        MoodEditor(
            entry = original,
            onDismiss = { editing = null },
            onSave = { mood, intensity, note ->
                scope.launch {
                    // The callback writes back into editing, so applyMoodEdit decides whether the
                    // editor closes (null) or stays open.
                    applyMoodEdit(original, mood, intensity, note, dao, deviceId, accountScope, context) { editing = it }
                }
            },
        )
    }

    // Confirmación de borrado.
    deleting?.let { original ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("¿Borrar este registro?") },
            text = { Text("Se quitará del historial. Si ya estaba guardado en tu nube de Windows, también se intentará borrar allí para que no reaparezca.") },
            confirmButton = {
                Button(onClick = {
                    scope.launch { removeMoodEntry(original, dao, deviceId, accountScope, context) { deleting = it } }
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancelar") } },
        )
    }
}
