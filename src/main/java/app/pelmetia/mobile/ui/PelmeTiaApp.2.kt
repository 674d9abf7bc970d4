package app.pelmetia.mobile.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pelmetia.mobile.data.MoodDao
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * List order sets the button order, top to bottom.
 */
private val moodStates = listOf(
    "Psychosis", "Mixed Episode", "Mania", "Hypomania",
    "Euthymia", "Dysthymia", "Moderate Depression", "Severe Depression",
)

@Composable
private fun TodayScreen(dao: MoodDao, deviceId: String, accountScope: String, modifier: Modifier = Modifier) {
    // This scope is cancelled when TodayScreen leaves composition, which also stops any pending
    // logMood.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Today", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
        Text("Mood logging works locally without an account or health permission.")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            moodStates.forEach { state ->
                Button(
                    onClick = {
                        scope.launch { logMood(state, dao, deviceId, accountScope, ctx) }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(state)
                }
            }
        }
    }
}

private suspend fun logMood(stateLabel: String, dao: MoodDao, deviceId: String, accountScope: String, ctx: Context) {
    val now = Instant.now()
    val recordedAt = now.toString()
    // The window ends one minute short of four hours. For example, 12:00 gives 15:59, so the end
    // never reaches the four-hour mark.
    val endAtUtc = now.plus(Duration.ofHours(4)).minus(Duration.ofMinutes(1)).toString()

    // Resolve the local policy profile for today to get the effective minutes
    val profileRaw = dao.profileIndex(deviceId, now.minus(Duration.ofHours(24)).toString(), recordedAt).lastOrNull()
    
    val hasPrimary = true

    val out = QualityEngine.evaluate(
        androidMoodLogInput(
            deviceId = deviceId,
            stateLabel = stateLabel,
            recordedAt = recordedAt,
            endAtUtc = endAtUtc,
            nowUtc = recordedAt,
            hasPrimaryIdentifier = hasPrimary,
            policyProfile = profileRaw
        )
    )
    // Any result other than a local write throws before anything is stored, and the message
    // carries the rejection code.
    require(out.result is AndroidResult.WroteLocalV2) { (out.result as AndroidResult.Rejected).code.name }

    // Stamp experienceDurationMinutes
    val effectiveMinutes = profileRaw?.durationMinutes ?: 240
    // The profile's minutes replace experienceDurationMinutes, with a fallback of 240 (four hours)
    // when no profile lies in the last 24 hours.
    val record = (out.record as MoodEntryV2).copy(experienceDurationMinutes = effectiveMinutes)
    // A missing dedupe key or duration bucket throws, so no row is ever upserted without both.
    dao.upsertActive(record, dedupeKey = out.dedupeKey ?: error("required"), durationBucket = out.durationBucket ?: error("required"))
}
