package app.pelmetia.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectAvailability
import app.pelmetia.mobile.health.HealthConnectRepository
import kotlinx.coroutines.flow.flowOf

// Settings screen: reads the mood, consent and Health Connect state, and lays out
// the sync, consent and erase controls.
@Composable
private fun SettingsScreen(
    application: PelmeTiaApplication,
    state: AccountState,
    modifier: Modifier = Modifier,
) {
    val dao = application.database.moodDao()
    val accountRepository = application.accountRepository
    val healthConnectRepository = application.healthConnectRepository
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Until the database first emits, these start as empty or zero. The screen therefore shows "no
    // failures" and zero queued operations for that first frame.
    val consentState = dao.observeSourceConsent().collectAsState(emptyList())
    val pendingCountState = dao.observePendingCount().collectAsState(0)
    val quarantinedMoodState = dao.observeQuarantinedMoodSync().collectAsState(emptyList())
    val activeAccountScope = state.activeAccountScope
    // The flow is rebuilt only when the account scope changes. With no active scope it falls back
    // to an empty list, so no aggregate failures are listed.
    val quarantinedAggregateState = remember(activeAccountScope) {
        activeAccountScope?.let(dao::observeQuarantinedAggregateSync) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    val healthState = healthConnectRepository.state.collectAsState()
    val consents = consentState.value
    // If no consent row exists yet for "health_connect", a fresh entity with only the source type
    // is used, so the toggles can render before anything is stored.
    val entity = consents.firstOrNull { it.sourceType == "health_connect" }
        ?: SourceConsentEntity("health_connect")
    val healthEraseConfirm = remember { mutableStateOf(false) }
    val moodEraseConfirm = remember { mutableStateOf(false) }
    val permissionMessage = remember { mutableStateOf<String?>(null) }
    val permissionContract = HealthConnectRepository.permissionContract
    // Keyed on entity so the callback sees the current consent row, not the one from the first
    // composition.
    val permissionCallback = remember(
        scope,
        healthConnectRepository,
        dao,
        entity,
        context,
    ) {
        {
            granted: Set<String> ->
            permissionResultAction(scope, healthConnectRepository, dao, entity, context, permissionMessage, granted)
        }
    }
    // The launcher is registered on every composition, unconditionally, as
    // rememberLauncherForActivityResult requires. The toggle actions receive it rather than
    // registering their own.
    val permissionLauncher = rememberLauncherForActivityResult(permissionContract, permissionCallback)
    // Runs once when the screen enters composition, so the status reflects grants changed outside
    // the app.
    LaunchedEffect(Unit) { healthConnectRepository.refreshPermissions() }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineLarge)
        Text("Health Connect", style = MaterialTheme.typography.titleMedium)
        val health = healthState.value
        // The AVAILABLE branch checks "all" before "any", since having all core permissions also
        // means having at least one.
        val statusText = when (health.availability) {
            HealthConnectAvailability.UNAVAILABLE -> "Health Connect is unavailable on this device."
            HealthConnectAvailability.UPDATE_REQUIRED -> "Health Connect must be installed or updated."
            HealthConnectAvailability.AVAILABLE -> when {
                health.hasAllCorePermissions -> "Available; sleep and steps permission granted."
                health.hasAnyCorePermission -> "Available; one core permission granted. Available data will still be processed."
                else -> "Available; core permissions not granted."
            }
        }
        Text(statusText, style = MaterialTheme.typography.bodySmall)
        ConsentButton("Collect locally", entity.collectLocally, health.availability == HealthConnectAvailability.AVAILABLE) { collectLocallyAction(entity, scope, permissionLauncher, dao, healthState, healthConnectRepository, permissionMessage) }
        // The dependent toggles stay disabled until local collection is on, and each also needs
        // its matching Health Connect capability.
        ConsentButton(label = "Collect cardiac summaries (HRV, oxygen saturation, resting heart rate)", checked = entity.expandedCollection, enabled = entity.collectLocally && health.availability == HealthConnectAvailability.AVAILABLE) { expandedCollectionAction(entity, scope, permissionLauncher, dao, healthState, healthConnectRepository, permissionMessage) }
        ConsentButton("Allow background collection", entity.backgroundCollection, entity.collectLocally && health.backgroundReadAvailable) { backgroundCollectionAction(entity, scope, permissionLauncher, dao, healthState, permissionMessage) }
        ConsentButton("Extend history backfill", entity.extendedHistory, entity.collectLocally && health.historyReadAvailable) { extendedHistoryAction(entity, scope, permissionLauncher, dao, healthState, healthConnectRepository, permissionMessage) }
        ConsentButton("Use for local insights", entity.useForLocalInsights) { localInsightsAction(scope, dao, entity) }
        ConsentButton("Sync aggregates", entity.syncAggregates) { syncAggregatesAction(scope, entity, dao, healthConnectRepository, context, healthState) }
        Text(
            "Every collection and processing choice is off by default. Mood logging remains available.",
            style = MaterialTheme.typography.bodySmall,
        )
        val message = health.message
        if (message != null) Text(message)
        val lastCollectedAt = entity.lastCollectedAt
        if (lastCollectedAt != null) Text("Last local collection: $lastCollectedAt", style = MaterialTheme.typography.bodySmall)
        Text("${pendingCountState.value} queued sync operation(s)", style = MaterialTheme.typography.bodySmall)
        // Disabled when signed out or when nothing is queued.
        Button(
            onClick = { BackgroundScheduler.enqueueOutbox(context) },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.signedIn && pendingCountState.value > 0,
        ) { Text("Sync now") }

        Text("Sync status", style = MaterialTheme.typography.titleMedium)
        val quarantinedMoods = quarantinedMoodState.value
        if (quarantinedMoods.isEmpty()) {
            Text("No mood sync failures need attention.", style = MaterialTheme.typography.bodySmall)
        } else {
            // Null error codes are counted as "unknown". Codes [timeout, timeout, null] give
            // "timeout: 2, unknown: 1", in order of first appearance.
            val errorSummary = quarantinedMoods
                .groupingBy { it.lastErrorCode ?: "unknown" }
                .eachCount()
                .entries
                .joinToString(separator = ", ") { (code, count) -> "$code: $count" }
            // Only error codes and counts go into this text, never note contents.
            Text(
                "${quarantinedMoods.size} mood operation(s) need attention. $errorSummary. Private notes are not included.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            Button(
                onClick = { queueRetryAction(scope, dao, context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.signedIn,
            ) { Text("Retry mood upload") }
            Button(
                onClick = { copyDetailsAction(errorSummary, context, quarantinedMoodState) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Copy diagnostic details") }
        }

        val quarantinedAggregates = quarantinedAggregateState.value
        if (quarantinedAggregates.isEmpty()) {
            Text("No Health Connect upload failures need attention.", style = MaterialTheme.typography.bodySmall)
        } else {
            Text(
                "${quarantinedAggregates.size} Health Connect aggregate(s) are retained for retry.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            // The scope is copied to a local here, so the click handler receives the same value
            // the enabled check tested. Retry also requires the sync-aggregates consent.
            val aggregateScope = activeAccountScope
            val aggregateEnabled = aggregateScope != null && entity.syncAggregates
            Button(
                onClick = { aggregateRetryAction(scope, aggregateScope, context, dao) },
                modifier = Modifier.fillMaxWidth(),
                enabled = aggregateEnabled,
            ) { Text("Retry Health Connect upload") }
        }

        // While this flag is set, the warning and the confirm label are shown in place of the
        // plain erase label.
        val moodEraseTokenValue = moodEraseConfirm.value
        if (moodEraseTokenValue) {
            Text(
                "This device only: stored mood logs and pending mood uploads will be erased. " +
                    "Cloud data already synced to your account will not change.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Button(
            onClick = { clearMoodAction(scope, moodEraseConfirm, dao) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (moodEraseTokenValue) {
                    "Confirm erase local mood data"
                } else {
                    "Erase local mood data"
                },
            )
        }
        Button(
            onClick = { clearHealthConnectAction(scope, healthEraseConfirm, dao, application, entity) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (healthEraseConfirm.value) "Confirm erase local Health Connect data" else "Erase local Health Connect data") }
        Text(
            "Quantified Mind is not a medical device and does not diagnose or treat any condition.",
            style = MaterialTheme.typography.bodySmall,
        )
        AccountSettings(state, accountRepository, application.googleIdentityClient)
    }
}
