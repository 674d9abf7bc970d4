package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.pelmetia.mobile.data.MoodEntryEntity

private val moodEditorSaveLabel = @Composable { Text("Save") }

private val moodEditorCancelLabel = @Composable { Text("Cancel") }

private val moodStates = listOf(
    "Psychosis", "Mixed Episode", "Mania", "Hypomania", "Euthymia", "Dysthymia",
    "Moderate Depression", "Severe Depression"
)

@Composable
private fun MoodEditor(
    entry: MoodEntryEntity,
    onDismiss: () -> Unit,
    onSave: (String, Int, String) -> Unit
) {
    // Keyed on entry.id so that opening a different entry resets the edits, while recompositions
    // of the same entry keep them.
    var moodState by remember(entry.id) {
        mutableStateOf(entry.state)
    }
    var confidence by remember(entry.id) {
        mutableStateOf(entry.confidence.toString())
    }
    // A null note starts as an empty string, so onSave always receives a non-null note.
    var note by remember(entry.id) { mutableStateOf((entry.note ?: "")) }
    // Null when the field is empty or above 100, which disables Save. The filter below allows up
    // to 999, so "150" reaches here and is rejected.
    val parsedConfidence = confidence.toIntOrNull()?.takeIf { it in 0..100 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Mood entry")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Private notes stay on this device and are never part of the sync payload."
                )
                moodStates.forEach { candidate ->
                    TextButton(
                        onClick = {
                            moodState = candidate
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label marks the current choice. If entry.state matches none of
                        // moodStates, no option shows as selected.
                        Text(
                            if (moodState
                                == candidate
                            ) {
                                "$candidate selected"
                            } else {
                                candidate
                            }
                        )
                    }
                }
                // Non-digits are dropped and the length is capped at three. For example, "1a50x"
                // becomes "150", which the range check then rejects.
                OutlinedTextField(
                    value = confidence,
                    onValueChange = { value ->
                        confidence = value.filter { char -> char.isDigit() }.take(3)
                    },
                    label = { Text("Confidence 0-100") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // Notes are cut to 500 characters, including pasted text.
                OutlinedTextField(
                    value = note,
                    onValueChange = { value -> note = value.take(500) },
                    label = { Text("Note (optional)") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val stableConfidence = requireNotNull(parsedConfidence)
                    onSave(moodState, stableConfidence, note)
                },
                enabled = parsedConfidence != null
            ) { moodEditorSaveLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { moodEditorCancelLabel() }
        }
    )
}
