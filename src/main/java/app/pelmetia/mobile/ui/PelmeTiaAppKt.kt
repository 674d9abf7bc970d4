package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.insights.LocalAssociationEngine
import app.pelmetia.mobile.insights.NumericSignalObservation
import app.pelmetia.mobile.insights.SignalProcessingRegistry
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@Composable
private fun LocalInsightsScreen(
    dao: MoodDao,
    registry: SignalProcessingRegistry,
    state: AccountState,
    repository: AccountRepository,
    localHealthSourceInstanceKey: String,
    localMoodSourceInstanceKey: String,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val moods by dao.observeActive().collectAsState(emptyList())
    val health by dao.observeHealthDaily().collectAsState(emptyList())
    val consents by dao.observeSourceConsent().collectAsState(emptyList())
    val accountScope = state.activeAccountScope
    // Remembered per account scope so the DAO flow is built once per scope, not on every
    // recomposition, which would restart collection. A null scope or a null DAO flow yields an
    // empty list.
    val serverSignals by remember(accountScope) {
        if (accountScope == null) flowOf(emptyList()) else dao.observeServerDailySignals(accountScope) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    val serverReports by remember(accountScope) {
        if (accountScope == null) flowOf(emptyList()) else dao.observeServerMoodReports(accountScope) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    // Keyed on the account scope, so signals refresh once when the scope appears or changes, not
    // on each recomposition.
    LaunchedEffect(accountScope) { if (accountScope != null) repository.refreshDailySignals() }
    // Local health data is used only when a health_connect consent row exists with
    // useForLocalInsights set. A missing row counts as disabled.
    val localHealthEnabled = consents.firstOrNull { it.sourceType == "health_connect" }?.useForLocalInsights == true
    // Only manual server reports become mood entries. The "server:" id keeps them apart from local
    // entry ids.
    val serverMoods = serverReports.filter { it.source == "manual" }.map {
        MoodEntryEntity(
            id = "server:${it.accountScope}:${it.date}",
            date = it.date,
            state = it.state,
            confidence = it.confidence,
            createdAt = it.observedAt,
            modifiedAt = it.observedAt
        )
    }
    // One mood per date, chosen between the local and server entries.
    val authoritativeMoods = LocalAssociationEngine.authoritativeMoodByDate(moods, serverMoods)
    // Counts days per mood state, most frequent state first.
    val euthymic = authoritativeMoods.values.groupingBy { it.state }.eachCount().entries.sortedByDescending { it.value }
    // Confidence and note observations come only from local entries that won their date. A
    // superseded entry would otherwise add a second observation for the same day.
    val numericObservations = (
        if (localHealthEnabled) LocalAssociationEngine.healthObservations(health, localHealthSourceInstanceKey)
        else emptyList()
    ) + LocalAssociationEngine.moodConfidenceObservations(
        moods.filter { authoritativeMoods[it.date]?.id == it.id },
        localMoodSourceInstanceKey
    ) + LocalAssociationEngine.moodNoteObservations(
        moods.filter { authoritativeMoods[it.date]?.id == it.id },
        localMoodSourceInstanceKey
    )
    val serverObservations = serverSignals.map {
        NumericSignalObservation(it.date, it.dataType, it.value, it.unit, it.sourceType, it.sourceInstanceKey)
    }
    val fullObservationSet = LocalAssociationEngine.mergeLocalFirst(
        numericObservations, serverObservations, localHealthSourceInstanceKey
    )
    // With no observations there is no analysis, and every signal below shows the
    // insufficient-data text.
    val fullAnalysis = if (fullObservationSet.isEmpty()) null else {
        LocalAssociationEngine.analyze(authoritativeMoods.values.toList(), fullObservationSet, registry)
    }
    val strongest = fullAnalysis
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Insights",
            style = MaterialTheme.typography.headlineLarge,
            modifier = Modifier.semantics { heading() }
        )
        if (accountScope != null) {
            Button(
                onClick = { scope.launch { repository.refreshDailySignals() } },
                enabled = !state.dailySignalsLoading,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (state.dailySignalsLoading) "Updating account signals…" else "Refresh account signals") }
            state.dailySignalsLastRefreshedAt?.let {
                Text("Account signals last refreshed: $it", style = MaterialTheme.typography.bodySmall)
            }
        }
        Text("On this Android device", style = MaterialTheme.typography.titleMedium)
        if (euthymic.isEmpty()) {
            Text("Log a mood to begin local insights. An account is optional.")
        } else {
            euthymic.forEach {
                Row(Modifier.fillMaxWidth()) {
                    Text(it.key)
                    Spacer(Modifier.weight(1f))
                    Text("${it.value} days")
                }
            }
        }
        if (localHealthEnabled && health.isNotEmpty()) {
            Text("Health Connect", style = MaterialTheme.typography.titleMedium)
            // The sorted map keeps the data-type rows in a stable order across recompositions.
            health.groupBy { it.dataType }.toSortedMap().forEach { (dataType, rows) ->
                val disposition = registry.requireDisposition(dataType)
                Text("${disposition.displayName}: ${rows.size} observed day(s), ${rows.minOf { it.date }} to ${rows.maxOf { it.date }}")
            }
        }
        if (serverSignals.isNotEmpty()) {
            Text("Account sources", style = MaterialTheme.typography.titleMedium)
            // The instance key is nullable, so a null key sorts as an empty string.
            serverSignals.groupBy { Triple(it.sourceType, it.sourceInstanceKey, it.dataType) }
                .toSortedMap(compareBy<Triple<String, String?, String>>({ it.first }, { it.second.orEmpty() }, { it.third }))
                .forEach { (_, rows) ->
                val first = rows.first()
                val disposition = registry.requireDisposition(first.dataType)
                // One stale row marks the whole group as overdue.
                val stale = rows.any { it.stale }
                Text(
                    "${disposition.displayName} · ${rows.firstNotNullOfOrNull { it.authority } ?: first.sourceInstanceKey ?: first.sourceType}: ${rows.size} day(s)" +
                        if (stale) "; source refresh overdue" else ""
                )
            }
        }
        if (fullObservationSet.isNotEmpty()) {
            Text("Descriptive signal associations", style = MaterialTheme.typography.titleMedium)
            fullObservationSet.map { it.dataType }.distinct().sorted().forEach { dataType ->
                val disposition = registry.requireDisposition(dataType)
                // The posture source is the one behind the largest absolute effect. Without an
                // association it falls back to the first observation of that data type.
                val sourceType = strongest?.moodSignals?.filter { it.dataType == dataType }
                    ?.maxByOrNull { abs(it.effectSize) }?.sourceType
                    ?: fullObservationSet.first { it.dataType == dataType }.sourceType
                val posture = registry.classifierPosture(dataType, sourceType)
                val association = strongest?.moodSignals?.filter { it.dataType == dataType }
                    ?.maxByOrNull { abs(it.effectSize) }
                val summary = if (association != null) {
                    "effect=${round(association.effectSize * 100) / 100}, " +
                        "adjusted p=${round(association.adjustedPValue * 1000) / 1000}, " +
                        "${association.pairedDays} paired days, " +
                        "${association.contrast.wireValue.replace('_', ' ')}, " +
                        "${association.lagDays}-day lag"
                } else {
                    "Insufficient data; five euthymic and five comparison check-in days are required"
                }
                Text("${disposition.displayName}: $summary ($posture)")
            }
            // At most five pairs are shown, in the order the analysis returns them.
            strongest?.signalPairs?.take(5)?.forEach {
                Text("${registry.requireDisposition(it.leftDataType).displayName} and ${registry.requireDisposition(it.rightDataType).displayName}: Spearman rho=${round(it.correlation * 100) / 100} across ${it.pairedDays} days")
            }
        }
        Text(
            "Associations summarize this device's history. They do not establish cause or provide a diagnosis.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
