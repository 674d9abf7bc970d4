package app.pelmetia.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Today
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each tab pairs its shown label with an outlined Material icon; Insights uses the bar chart icon,
 * Sources the storage icon.
 */
private enum class Tab(val label: String, val icon: ImageVector) {
    Today("Today", Icons.Outlined.Today),
    History("History", Icons.Outlined.History),
    Insights("Insights", Icons.Outlined.BarChart),
    Sources("Sources", Icons.Outlined.Storage),
    Settings("Settings", Icons.Outlined.Settings),
}
