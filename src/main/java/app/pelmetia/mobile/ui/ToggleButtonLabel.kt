/*
 * Composes a button's text from the entry's active flag: Deactivate when active, otherwise
 * Reactivate. It can be called only within RowScope.
 */
package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.pelmetia.mobile.data.MoodEntryEntity

internal class ToggleButtonLabel(private val entry: MoodEntryEntity) {
    @Composable
    fun RowScope.Label() { Text(if (entry.active) "Deactivate" else "Reactivate") }
}
