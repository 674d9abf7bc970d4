/*
 * Builds the app's Compose interface: a bottom navigation bar picks one of five screens, and only
 * the selected screen is composed. Each screen reads its data by collecting MoodDao or repository
 * flows as Compose state. User actions are launched in that screen's own coroutine scope and
 * handed to suspend helpers, so leaving a tab cancels the work it started. In Settings, each
 * Health Connect toggle either changes consent directly or first records which
 * HealthPermissionRequest it is making and then starts the permission launcher. The result
 * callback reads that recorded request to finish the job. Both local erase actions need two
 * clicks.
 */
package app.pelmetia.mobile.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.PendingSyncEntity
import app.pelmetia.mobile.data.ServerDailySignalEntity
import app.pelmetia.mobile.data.ServerMoodReportEntity
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectAvailability
import app.pelmetia.mobile.health.HealthConnectRepository
import app.pelmetia.mobile.health.HealthConnectState
import app.pelmetia.mobile.insights.LocalAssociationEngine
import app.pelmetia.mobile.insights.NumericSignalObservation
import app.pelmetia.mobile.insights.SignalProcessingRegistry
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The order of this list sets the button order on Today and in the editor. The strings are passed
 * on exactly as written, and Insights groups days by this exact string. Renaming an entry would
 * therefore count entries saved under the old spelling as a separate state.
 */
private val moodStates = listOf(
    "Psychosis",
    "Mixed Episode",
    "Mania",
    "Hypomania",
    "Euthymia",
    "Dysthymia",
    "Moderate Depression",
    "Severe Depression",
)

/**
 * Account state is collected once here and passed down, so every tab sees the same AccountState
 * snapshot on each recomposition.
 */
@Composable
fun PelmeTiaApp(application: PelmeTiaApplication) {
    // The DAO is fetched again on every recomposition rather than remembered; each screen gets it
    // as a plain parameter.
    val dao = application.database.moodDao()
    val accountRepository = application.accountRepository
    var selectedTab by remember { mutableStateOf(Tab.Today) }
    val context = LocalContext.current
    val accountState by accountRepository.state.collectAsState()
    // Today and History are given the outbox account scope, while Insights and Settings read
    // activeAccountScope from the same AccountState. The two scopes are separate fields and may
    // differ.
    val outboxAccountScope = accountState.outboxAccountScope

    // Keyed on Unit, so the session restore runs when PelmeTiaApp first enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { accountRepository.restoreSession() }

    MaterialTheme {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Iterating Tab.entries means the bar shows tabs in the enum's declaration
                    // order, and a new Tab constant appears automatically. The when below is
                    // exhaustive, so it also needs a branch for any new constant.
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            },
        ) { padding ->
            when (selectedTab) {
                // Only the branch for the selected tab is composed. Switching tabs removes the
                // previous screen, along with its remembered dialog state and coroutine scope.
                Tab.Today -> TodayScreen(
                    dao = dao,
                    deviceId = application.stableDeviceId(),
                    accountScope = outboxAccountScope,
                    modifier = Modifier.padding(padding),
                )
                Tab.History -> HistoryScreen(
                    dao = dao,
                    deviceId = application.stableDeviceId(),
                    accountScope = outboxAccountScope,
                    modifier = Modifier.padding(padding),
                )
                // Both instance keys are built from the same device id lowercased, so the key does
                // not depend on the id's letter case. The health key carries an extra
                // "health_connect:" prefix that tells it apart from the mood key.
                Tab.Insights -> LocalInsightsScreen(
                    dao = dao,
                    registry = application.signalProcessingRegistry,
                    state = accountState,
                    repository = accountRepository,
                    localHealthSourceInstanceKey = "health_connect:android:${application.stableDeviceId().lowercase()}",
                    localMoodSourceInstanceKey = "android:${application.stableDeviceId().lowercase()}",
                    modifier = Modifier.padding(padding),
                )
                // The opener lambda is remembered per application and context, so SourcesScreen
                // receives the same function instance across recompositions until either changes.
                Tab.Sources -> SourcesScreen(
                    state = accountState,
                    repository = accountRepository,
                    deviceId = application.stableDeviceId(),
                    openProviderAuthorization = remember(application, context) {
                        { url: String -> application.providerAuthorizationBrowser.open(context, url) }
                    },
                    modifier = Modifier.padding(padding),
                )
                // Settings receives the whole application because it reaches several of its
                // members: the database, the repositories and the identity client.
                Tab.Settings -> SettingsScreen(
                    application = application,
                    state = accountState,
                    modifier = Modifier.padding(padding),
                )
            }
        }
    }
}

/**
 * Each constant supplies both the bar label and its icon. The icon's content description is null
 * because the label text already names the tab.
 */
private enum class Tab(val label: String, val icon: ImageVector) {
    Today("Today", Icons.Outlined.Today),
    History("History", Icons.Outlined.History),
    Insights("Insights", Icons.Outlined.BarChart),
    Sources("Sources", Icons.Outlined.Storage),
    Settings("Settings", Icons.Outlined.Settings),
}

/**
 * Offers one full-width button per entry in moodStates; a tap saves that mood for today through
 * todayMoodSave.
 */
@Composable
private fun TodayScreen(dao: MoodDao, deviceId: String, accountScope: String?, modifier: Modifier = Modifier) {
    // This scope is cancelled when TodayScreen leaves composition, which also stops any pending
    // todayMoodSave.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Today", style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
        Text("Mood logging works locally without an account or health permission.")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tap launches a separate coroutine, and the buttons stay enabled while a save is
            // running.
            moodStates.forEach { state ->
                Button(
                    onClick = {
                        scope.launch { todayMoodSave(state, dao, deviceId, accountScope, ctx) }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(state)
                }
            }
        }
    }
}

/**
 * Lists stored mood entries with deactivate, edit and delete actions; deviceId and accountScope
 * are only passed through to each data operation.
 */
@Composable
private fun HistoryScreen(dao: MoodDao, deviceId: String, accountScope: String?, modifier: Modifier = Modifier) {
    // Until the flow first emits, the initial empty list makes the "no mood logs" row appear
    // briefly.
    val entries by dao.observeHistory().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Both holders are handed to every HistoryItem. A non-null value in editing shows the editor
    // below, and a non-null value in deleting shows the delete dialog.
    val editing = remember { mutableStateOf<MoodEntryEntity?>(null) }
    val deleting = remember { mutableStateOf<MoodEntryEntity?>(null) }

    // The heading and the empty-state row are plain items placed before the keyed entry items.
    LazyColumn(modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = PelmeTiaAppTexts.historyHeading)

        if (entries.isEmpty()) {
            item(content = PelmeTiaAppTexts.noMoodLogsOnThisDevice)
        }
        // Keying rows by entry id keeps each row's identity when the list reorders. LazyColumn
        // requires these keys to be unique, so two entries sharing an id would fail here.
        items(entries, key = { it.id }) { e ->
            HistoryItem(
                entry = e,
                scope = scope,
                dao = dao,
                deviceId = deviceId,
                accountScope = accountScope,
                context = context,
                editing = editing,
                deleting = deleting,
            )
        }
    }

    // Editor for the selected entry.
    editing.value?.let { original ->
        MoodEditor(
            entry = original,
            onDismiss = { editing.value = null },
            onSave = { mood, confidence, note ->
                scope.launch {
                    // saveEdit clears editing only after the edit is stored, so a failed save keeps
                    // the editor open.
                    saveEdit(original, mood, confidence, note, dao, deviceId, accountScope, context, editing)
                }
            },
        )
    }

    // Delete confirmation.
    deleting.value?.let { original ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = PelmeTiaAppTexts.deleteThisMoodLog,
            text = PelmeTiaAppTexts.deleteMoodLogWarning,
            confirmButton = {
                Button(onClick = {
                    scope.launch { deleteEntry(original, dao, deviceId, accountScope, context, deleting) }
                }, content = PelmeTiaAppTexts.deleteMoodLog)
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }, content = PelmeTiaAppTexts.cancelDeleteLabel) },
        )
    }
}

/**
 * Kept as top-level composable lambdas, so the editor buttons reuse the same label instances.
 */
private val moodEditorSaveLabel = @Composable { Text("Save") }

private val moodEditorCancelLabel = @Composable { Text("Cancel") }

/**
 * Edits a copy of one mood entry in dialog-local state and hands the result to onSave only when
 * the confidence text parses to a number from 0 to 100. onDismiss and the cancel button discard
 * the draft.
 */
@Composable
private fun MoodEditor(
    entry: MoodEntryEntity,
    onDismiss: () -> Unit,
    onSave: (String, Int, String) -> Unit
) {
    // Keying the drafts on entry.id resets them when a different entry is opened. Recomposing for
    // the same entry keeps whatever the user has typed.
    var moodState by remember(entry.id) {
        mutableStateOf(entry.state)
    }
    var confidence by remember(entry.id) {
        mutableStateOf(entry.confidence.toString())
    }
    var note by remember(entry.id) { mutableStateOf((entry.note ?: "")) }
    // The value is null when the text is empty or above 100. For example, "050" gives 50, "" gives
    // null and "101" gives null, so Save is disabled.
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
                // Tapping a state only changes the local draft; nothing is stored until Save is
                // pressed.
                moodStates.forEach { candidate ->
                    TextButton(
                        onClick = {
                            moodState = candidate
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The selected choice is marked in the button text itself, so the
                        // selection is readable without relying on colour.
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
                // Non-digits are removed before truncating to three characters. Typing "1a234"
                // becomes "123", which is still rejected by the 0..100 check.
                OutlinedTextField(
                    value = confidence,
                    onValueChange = { value ->
                        confidence = value.filter { char -> char.isDigit() }.take(3)
                    },
                    label = { Text("Confidence 0-100") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                // Input longer than 500 characters, including pasted text, is cut to its first
                // 500.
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
                    onSave(moodState, requireNotNull(parsedConfidence), note)
                },
                enabled = parsedConfidence != null
            ) { moodEditorSaveLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { moodEditorCancelLabel() }
        }
    )
}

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
    // The three flows have initial values, so the screen can draw before the database emits.
    val consentState = dao.observeSourceConsent().collectAsState(emptyList())
    val pendingCountState = dao.observePendingCount().collectAsState(0)
    val quarantinedMoodState = dao.observeQuarantinedMoodSync().collectAsState(emptyList())
    val activeAccountScope = state.activeAccountScope
    // The flow is rebuilt only when the active account scope changes. With no account, an empty
    // list is used and the aggregate retry section reports no failures.
    val quarantinedAggregateState = remember(activeAccountScope) {
        activeAccountScope?.let(dao::observeQuarantinedAggregateSync) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    val healthState = healthConnectRepository.state.collectAsState()
    val consents = consentState.value
    // If no health_connect consent row exists yet, a freshly constructed entity is used, so the
    // buttons and handlers below always have a consent object to read and pass on.
    val entity = consents.firstOrNull { it.sourceType == "health_connect" }
        ?: SourceConsentEntity("health_connect")
    // Both erase flags live only as long as this screen's composition; leaving the tab disarms
    // them.
    val healthEraseConfirm = remember { mutableStateOf(false) }
    val moodEraseConfirm = remember { mutableStateOf(false) }
    // This holds the kind of permission request in flight between a click handler and the launcher
    // result. It is remembered so that the value set before launch is still present when the
    // callback runs.
    val pendingHealthPermissionRequest = remember { mutableStateOf<HealthPermissionRequest?>(null) }
    val permissionContract = HealthConnectRepository.permissionContract
    // Rebuilt whenever entity changes, so the result handler gets the latest stored consent rather
    // than the one present when the screen first composed.
    val permissionCallback = remember(
        scope,
        healthConnectRepository,
        dao,
        entity,
        context,
    ) {
        {
            granted: Set<String> ->
            onPermissionResult(scope, healthConnectRepository, dao, entity, context, pendingHealthPermissionRequest, granted)
        }
    }
    // The launcher takes a set of permission strings and returns the granted set, which
    // onPermissionResult receives.
    val permissionLauncher = rememberLauncherForActivityResult(permissionContract, permissionCallback)
    // Permissions are refreshed each time Settings enters composition, which also picks up changes
    // made outside the app.
    LaunchedEffect(Unit) { healthConnectRepository.refreshPermissions() }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Settings", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineLarge)
        Text("Health Connect", style = MaterialTheme.typography.titleMedium)
        val health = healthState.value
        // The availability check comes first. Permission details are described only when Health
        // Connect is AVAILABLE, and in that case all core permissions, some, or none are reported
        // in that order.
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
        // Collecting locally can only be toggled while Health Connect is available. The following
        // three choices also require collectLocally to be on.
        ConsentButton("Collect locally", entity.collectLocally, health.availability == HealthConnectAvailability.AVAILABLE) { onCollectLocallyClick(entity, scope, permissionLauncher, dao, healthState, healthConnectRepository, pendingHealthPermissionRequest) }
        // The expanded cardiac option needs both local collection and availability, and its
        // handler may ask for the cardiac permission set.
        ConsentButton(label = "Collect cardiac summaries (HRV, oxygen saturation, resting heart rate)", selected = entity.expandedCollection, enabled = entity.collectLocally && health.availability == HealthConnectAvailability.AVAILABLE) { onExpandedClick(entity, scope, permissionLauncher, dao, healthState, healthConnectRepository, pendingHealthPermissionRequest) }
        // Background and history backfill are enabled by flags reported by the Health Connect
        // state, not by the availability value.
        ConsentButton("Allow background collection", entity.backgroundCollection, entity.collectLocally && health.backgroundReadAvailable) { onBackgroundClick(entity, scope, permissionLauncher, dao, healthState, pendingHealthPermissionRequest) }
        ConsentButton("Extend history backfill", entity.extendedHistory, entity.collectLocally && health.historyReadAvailable) { onHistoryClick(entity, scope, permissionLauncher, dao, healthState, healthConnectRepository, pendingHealthPermissionRequest) }
        // These two toggles have no enabled condition, so they can be switched whatever the Health
        // Connect status.
        ConsentButton("Use for local insights", entity.useForLocalInsights) { onUseForLocalInsightsClick(scope, dao, entity) }
        ConsentButton("Sync aggregates", entity.syncAggregates) { onSyncAggregatesClick(scope, entity, dao, healthConnectRepository, context, healthState) }
        Text(
            "Every collection and processing choice is off by default. Mood logging remains available.",
            style = MaterialTheme.typography.bodySmall,
        )
        val message = health.message
        if (message != null) Text(message)
        val lastCollectedAt = entity.lastCollectedAt
        if (lastCollectedAt != null) Text("Last local collection: $lastCollectedAt", style = MaterialTheme.typography.bodySmall)
        // The count comes from the DAO's pending-count flow and starts at 0, which keeps Sync now
        // disabled until the first emission.
        Text("${pendingCountState.value} queued sync operation(s)", style = MaterialTheme.typography.bodySmall)
        // This schedules the outbox work directly from the click, without a coroutine. It is
        // enabled only when signed in with at least one queued operation.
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
            // Failures are counted per error code, with missing codes counted as "unknown". For
            // example, codes timeout, timeout and null give "timeout: 2, unknown: 1". Only codes
            // and counts appear, never entry contents.
            val errorSummary = quarantinedMoods
                .groupingBy { it.lastErrorCode ?: "unknown" }
                .eachCount()
                .entries
                .joinToString(separator = ", ") { (code, count) -> "$code: $count" }
            Text(
                "${quarantinedMoods.size} mood operation(s) need attention. $errorSummary. Private notes are not included.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            // Retrying is offered only to a signed-in user, while copying the diagnostics stays
            // available when signed out.
            Button(
                onClick = { onRetryMoodSyncClick(scope, dao, context) },
                modifier = Modifier.fillMaxWidth(),
                enabled = state.signedIn,
            ) { Text("Retry mood upload") }
            // The same error summary shown on screen is copied, together with the failure count
            // read from the quarantined state.
            Button(
                onClick = { onCopyStatusClick(errorSummary, context, quarantinedMoodState) },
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
            // The scope is read at composition time, and the button is disabled when it is null or
            // aggregate sync is off.
            val aggregateScope = activeAccountScope
            val aggregateEnabled = aggregateScope != null && entity.syncAggregates
            Button(
                onClick = { onRetryAggregateSyncClick(scope, aggregateScope, context, dao) },
                modifier = Modifier.fillMaxWidth(),
                enabled = aggregateEnabled,
            ) { Text("Retry Health Connect upload") }
        }

        // While the flag is armed, the explanatory warning appears above the button and the label
        // changes to the confirm wording.
        val confirmingMoodErase = moodEraseConfirm.value
        if (confirmingMoodErase) {
            Text(
                "This device only: stored mood logs and pending mood uploads will be erased. " +
                    "Cloud data already synced to your account will not change.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The first press only arms the confirmation; onEraseMoodDataClick decides whether this
        // press erases.
        Button(
            onClick = { onEraseMoodDataClick(scope, moodEraseConfirm, dao) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (confirmingMoodErase) {
                    "Confirm erase local mood data"
                } else {
                    "Erase local mood data"
                },
            )
        }
        // This follows the same two-press pattern as the mood erase. The label changes, but no
        // extra warning text is shown.
        Button(
            onClick = { onEraseHealthDataClick(scope, healthEraseConfirm, dao, application, entity) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (healthEraseConfirm.value) "Confirm erase local Health Connect data" else "Erase local Health Connect data") }
        Text(
            "Quantified Mind is not a medical device and does not diagnose or treat any condition.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The account controls are drawn last, inside the same scrolling column.
        AccountSettings(state, accountRepository, application.googleIdentityClient)
    }
}

/**
 * Combines local moods, consented Health Connect rows and account-server signals into one
 * observation set and draws descriptive summaries from LocalAssociationEngine. The account refresh
 * controls appear only when an active account scope exists.
 */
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
    // Server flows are rebuilt whenever the account scope changes. With no scope, or a null flow
    // from the DAO, an empty list is collected instead, and only local data is shown.
    val serverSignals by remember(accountScope) {
        if (accountScope == null) flowOf(emptyList()) else dao.observeServerDailySignals(accountScope) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    val serverReports by remember(accountScope) {
        if (accountScope == null) flowOf(emptyList()) else dao.observeServerMoodReports(accountScope) ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    // A refresh runs each time the account scope becomes non-null or changes; it is skipped when
    // signed out.
    LaunchedEffect(accountScope) { if (accountScope != null) repository.refreshDailySignals() }
    // A missing health_connect row counts as not consented, so health rows stay out of the
    // analysis.
    val localHealthEnabled = consents.firstOrNull { it.sourceType == "health_connect" }?.useForLocalInsights == true
    // Only reports whose source is "manual" become mood entries. Each gets a synthetic id of the
    // form "server:<scope>:<date>" and takes its timestamps from observedAt.
    val serverMoods = serverReports.filter { it.source == "manual" }.map {
        MoodEntryEntity(
            id = "server:${it.accountScope}:${it.date}",
            date = it.date,
            state = it.state,
            confidence = it.confidence,
            capturedAt = it.observedAt,
            updatedAt = it.observedAt
        )
    }
    // The result is keyed by date, holding one entry per day. Its values are the moods counted and
    // analysed below.
    val authoritativeMoods = LocalAssociationEngine.authoritativeMoodByDate(moods, serverMoods)
    // Day counts per state, most frequent first. With three Euthymia days and one Mania day,
    // Euthymia is listed first.
    val moodStateDayCounts = authoritativeMoods.values.groupingBy { it.state }.eachCount().entries.sortedByDescending { it.value }
    // A local entry contributes confidence and note observations only when it is the entry chosen
    // for its date. Health rows are added only with local-insights consent.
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
    // The local health instance key is passed along with both observation lists to
    // mergeLocalFirst.
    val fullObservationSet = LocalAssociationEngine.mergeLocalFirst(
        numericObservations, serverObservations, localHealthSourceInstanceKey
    )
    // No analysis runs when there are no observations at all. In that case every signal row below
    // would show the insufficient-data text.
    val fullAnalysis = if (fullObservationSet.isEmpty()) null else {
        LocalAssociationEngine.analyze(authoritativeMoods.values.toList(), fullObservationSet, registry)
    }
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
        // The refresh button is disabled while a refresh is loading, and its label then shows the
        // updating text.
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
        // Days are counted from authoritative moods, so a date with both a local and a server
        // entry is counted once.
        if (moodStateDayCounts.isEmpty()) {
            Text("Log a mood to begin local insights. An account is optional.")
        } else {
            moodStateDayCounts.forEach {
                Row(Modifier.fillMaxWidth()) {
                    Text(it.key)
                    Spacer(Modifier.weight(1f))
                    Text("${it.value} days")
                }
            }
        }
        if (localHealthEnabled && health.isNotEmpty()) {
            Text("Health Connect", style = MaterialTheme.typography.titleMedium)
            // Rows are grouped by data type in sorted order and reported with a count and the
            // smallest and largest date per type.
            health.groupBy { it.dataType }.toSortedMap().forEach { (dataType, rows) ->
                val disposition = registry.requireDisposition(dataType)
                Text("${disposition.displayName}: ${rows.size} observed day(s), ${rows.minOf { it.date }} to ${rows.maxOf { it.date }}")
            }
        }
        if (serverSignals.isNotEmpty()) {
            Text("Account sources", style = MaterialTheme.typography.titleMedium)
            // Groups are ordered by source type, then instance key with null treated as an empty
            // string, then data type. The label prefers the first non-null authority, then the
            // instance key, then the source type.
            serverSignals.groupBy { Triple(it.sourceType, it.sourceInstanceKey, it.dataType) }
                .toSortedMap(compareBy<Triple<String, String?, String>>({ it.first }, { it.second.orEmpty() }, { it.third }))
                .forEach { (_, rows) ->
                val first = rows.first()
                val disposition = registry.requireDisposition(first.dataType)
                // A single stale row marks the whole group as overdue.
                val stale = rows.any { it.stale }
                Text(
                    "${disposition.displayName} · ${rows.firstNotNullOfOrNull { it.authority } ?: first.sourceInstanceKey ?: first.sourceType}: ${rows.size} day(s)" +
                        if (stale) "; source refresh overdue" else ""
                )
            }
        }
        // Data types are listed once each, in sorted order, whether or not an association was
        // found for them.
        if (fullObservationSet.isNotEmpty()) {
            Text("Descriptive signal associations", style = MaterialTheme.typography.titleMedium)
            fullObservationSet.map { it.dataType }.distinct().sorted().forEach { dataType ->
                val disposition = registry.requireDisposition(dataType)
                // The posture source comes from the association with the largest absolute effect
                // for this type. Without one, it comes from the first observation of the type.
                val sourceType = fullAnalysis?.moodSignals?.filter { it.dataType == dataType }
                    ?.maxByOrNull { abs(it.effectSize) }?.sourceType
                    ?: fullObservationSet.first { it.dataType == dataType }.sourceType
                val posture = registry.classifierPosture(dataType, sourceType)
                val association = fullAnalysis?.moodSignals?.filter { it.dataType == dataType }
                    ?.maxByOrNull { abs(it.effectSize) }
                // Values are rounded for display. An effect of 0.4567 becomes round(45.67)/100 =
                // 0.46, and a p of 0.01234 becomes round(12.34)/1000 = 0.012.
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
            // At most the first five signal pairs are listed, in the order the analysis returned
            // them.
            fullAnalysis?.signalPairs?.take(5)?.forEach {
                Text("${registry.requireDisposition(it.leftDataType).displayName} and ${registry.requireDisposition(it.rightDataType).displayName}: Spearman rho=${round(it.correlation * 100) / 100} across ${it.pairedDays} days")
            }
        }
        Text(
            "Associations summarize this device's history. They do not establish cause or provide a diagnosis.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Thin readers and writers over Compose state holders; each returns or assigns the holder's value
 * and nothing more.
 */
private fun readFailedCount(
    state: State<Int>,
): Int = state.value

private fun readPendingSyncs(
    state: State<List<PendingSyncEntity>>,
): List<PendingSyncEntity> = state.value

private fun readPendingOperations(
    state: State<List<PendingSyncEntity>>,
): List<PendingSyncEntity> = state.value

private fun setCurrentTab(
    state: MutableState<Tab>,
    tab: Tab,
) {
    state.value = tab
}

private fun currentAccountState(
    state: State<AccountState>,
): AccountState = state.value

private fun readHistoryEntries(
    state: State<List<MoodEntryEntity>>,
): List<MoodEntryEntity> = state.value

private fun setSelectedHistoryEntry(
    state: MutableState<MoodEntryEntity?>,
    entry: MoodEntryEntity?,
) {
    state.value = entry
}

private fun setPendingHistoryEntry(
    state: MutableState<MoodEntryEntity?>,
    entry: MoodEntryEntity?,
) {
    state.value = entry
}

private fun setDraftMood(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setDraftNote(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setDraftTags(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun readLocalMoodEntries(
    state: State<List<MoodEntryEntity>>,
): List<MoodEntryEntity> = state.value

private fun readLocalHealthDaily(
    state: State<List<HealthDailyEntity>>,
): List<HealthDailyEntity> = state.value

private fun readLocalConsents(
    state: State<List<SourceConsentEntity>>,
): List<SourceConsentEntity> = state.value

private fun readServerSignals(
    state: State<List<ServerDailySignalEntity>>,
): List<ServerDailySignalEntity> = state.value

private fun readServerReports(
    state: State<List<ServerMoodReportEntity>>,
): List<ServerMoodReportEntity> = state.value

private fun readSettingsConsents(
    state: State<List<SourceConsentEntity>>,
): List<SourceConsentEntity> = state.value

private fun readHealthEraseConfirmed(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeHealthEraseConfirmed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readMoodEraseConfirmed(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeMoodEraseConfirmed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readPermissionRequest(
    state: MutableState<HealthPermissionRequest?>,
): HealthPermissionRequest? = state.value

/**
 * The request parameter is non-null, so this helper can record a request but never clear one.
 */
private fun setPermissionRequest(
    state: MutableState<HealthPermissionRequest?>,
    request: HealthPermissionRequest,
) {
    state.value = request
}

private fun readHealthState(
    state: State<HealthConnectState>,
): HealthConnectState = state.value

/**
 * The granted set is ignored here; settingsPermissionSync is given pendingHealthPermissionRequest
 * instead, which the click handlers set before each launch, so it knows which permission group was
 * asked for.
 */
private fun onPermissionResult(
    scope: CoroutineScope,
    healthRepository: HealthConnectRepository,
    dao: MoodDao,
    consent: SourceConsentEntity,
    context: Context,
    pendingHealthPermissionRequest: MutableState<HealthPermissionRequest?>,
    @Suppress("UNUSED_PARAMETER") granted: Set<String>,
) {
    // The work runs in the Settings screen's coroutine scope, using the consent entity captured
    // when the callback was last rebuilt.
    scope.launch {
        settingsPermissionSync(
            healthRepository = healthRepository,
            dao = dao,
            health = consent,
            context = context,
            pendingHealthPermissionRequest = pendingHealthPermissionRequest,
        )
    }
}

private fun onCollectLocallyClick(
    consent: SourceConsentEntity,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    dao: MoodDao,
    healthState: State<HealthConnectState>,
    healthRepository: HealthConnectRepository,
    pendingHealthPermissionRequest: MutableState<HealthPermissionRequest?>,
) {
    // Turning off is checked first, so a switched-on choice is revoked without looking at
    // permissions.
    when {
        consent.collectLocally -> {
            scope.launch { revokeHealthConsent(dao, consent) }
        }

        // Any single core permission is enough to grant consent without prompting. With one of the
        // two core permissions granted, for example, ingestion starts immediately.
        readHealthState(healthState).hasAnyCorePermission -> {
            scope.launch { grantHealthConsentAndIngest(dao, consent, healthRepository) }
        }

        else -> {
            // Set before launching so that pendingHealthPermissionRequest already names this request
            // when the result callback runs.
            setPermissionRequest(pendingHealthPermissionRequest, HealthPermissionRequest.CORE)
            permissionLauncher.launch(HealthConnectRepository.CORE_PERMISSIONS)
        }
    }
}

private fun onExpandedClick(
    consent: SourceConsentEntity,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    dao: MoodDao,
    healthState: State<HealthConnectState>,
    healthRepository: HealthConnectRepository,
    pendingHealthPermissionRequest: MutableState<HealthPermissionRequest?>,
) {
    when {
        // The cardiac option follows the same order: revoke if on, grant if any cardiac permission
        // exists, otherwise record CARDIAC and request.
        consent.expandedCollection -> {
            scope.launch { revokeExpandedCollection(dao, consent) }
        }

        readHealthState(healthState).hasAnyCardiacPermission -> {
            scope.launch { grantExpandedCollectionAndIngest(dao, consent, healthRepository) }
        }

        else -> {
            // The recorded kind must match the permission set being launched, because the result
            // callback relies on the recorded kind rather than on the granted set.
            setPermissionRequest(pendingHealthPermissionRequest, HealthPermissionRequest.CARDIAC)
            permissionLauncher.launch(HealthConnectRepository.CARDIAC_PERMISSIONS)
        }
    }
}

private fun onBackgroundClick(
    consent: SourceConsentEntity,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    dao: MoodDao,
    healthState: State<HealthConnectState>,
    pendingHealthPermissionRequest: MutableState<HealthPermissionRequest?>,
) {
    // Same order again; this branch takes no repository because grantBackgroundCollection is called
    // without one.
    when {
        consent.backgroundCollection -> {
            scope.launch { revokeBackgroundCollection(dao, consent) }
        }

        readHealthState(healthState).hasBackgroundPermission -> {
            scope.launch { grantBackgroundCollection(dao, consent) }
        }

        else -> {
            setPermissionRequest(pendingHealthPermissionRequest, HealthPermissionRequest.BACKGROUND)
            permissionLauncher.launch(HealthConnectRepository.BACKGROUND_PERMISSION)
        }
    }
}

private fun onHistoryClick(
    consent: SourceConsentEntity,
    scope: CoroutineScope,
    permissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    dao: MoodDao,
    healthState: State<HealthConnectState>,
    healthRepository: HealthConnectRepository,
    pendingHealthPermissionRequest: MutableState<HealthPermissionRequest?>,
) {
    when {
        consent.extendedHistory -> {
            scope.launch { revokeExtendedHistory(dao, consent) }
        }

        readHealthState(healthState).hasHistoryPermission -> {
            scope.launch { grantExtendedHistoryAndIngest(dao, consent, healthRepository) }
        }

        else -> {
            setPermissionRequest(pendingHealthPermissionRequest, HealthPermissionRequest.HISTORY)
            permissionLauncher.launch(HealthConnectRepository.HISTORY_PERMISSION)
        }
    }
}

private fun onUseForLocalInsightsClick(
    scope: CoroutineScope,
    dao: MoodDao,
    consent: SourceConsentEntity,
) {
    // No permission check applies here; the toggle works on the consent snapshot from the last
    // composition.
    scope.launch { toggleUseForLocalInsights(dao, consent) }
}

private fun onSyncAggregatesClick(
    scope: CoroutineScope,
    consent: SourceConsentEntity,
    dao: MoodDao,
    healthRepository: HealthConnectRepository,
    context: Context,
    healthState: State<HealthConnectState>,
) {
    // healthState is passed as State rather than its value, so toggleSyncAggregates can
    // read it when the coroutine runs, not only at click time.
    scope.launch {
        toggleSyncAggregates(
            health = consent,
            dao = dao,
            repository = healthRepository,
            context = context,
            healthState = healthState,
        )
    }
}

private fun onRetryMoodSyncClick(
    scope: CoroutineScope,
    dao: MoodDao,
    context: Context,
) {
    // The retry body is built from dao and context and launched in the screen scope, so it stops
    // if Settings leaves composition.
    scope.launch(block = RetryMoodSyncAndEnqueue(dao, context))
}

private fun onCopyStatusClick(
    statusText: String,
    context: Context,
    failedSyncs: State<List<PendingSyncEntity>>,
) {
    // The count comes from the same quarantined list that produced statusText. With three failures
    // the copied text reads "...: 3 failed operation(s); timeout: 2, unknown: 1".
    val failedCount = readPendingSyncs(failedSyncs).size
    val copy =
        "Quantified Mind mood sync status: $failedCount failed operation(s); $statusText"
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(
        ClipData.newPlainText("Quantified Mind sync status", copy),
    )
}

private fun onRetryAggregateSyncClick(
    scope: CoroutineScope,
    activeAccountScope: String?,
    context: Context,
    dao: MoodDao,
) {
    // The scope is captured when clicked, so the retry uses that scope even if the account
    // changes before the coroutine runs.
    scope.launch(block = RetryAggregateSyncAndEnqueue(activeAccountScope, context, dao))
}

/**
 * Repeated presses after arming launch the erase again each time, because this function never
 * clears the flag.
 */
private fun onEraseMoodDataClick(
    scope: CoroutineScope,
    moodEraseConfirmed: MutableState<Boolean>,
    dao: MoodDao,
) {
    // The first click only arms the confirmation; the second one runs the action.
    if (!readMoodEraseConfirmed(moodEraseConfirmed)) {
        writeMoodEraseConfirmed(moodEraseConfirmed, true)
        return
    }

    // The flag is not cleared here; eraseMoodData receives it.
    scope.launch { eraseMoodData(dao, moodEraseConfirmed) }
}

/**
 * The consent entity is passed along so eraseHealthData receives the consent snapshot from the
 * last composition.
 */
private fun onEraseHealthDataClick(
    scope: CoroutineScope,
    healthEraseConfirmed: MutableState<Boolean>,
    dao: MoodDao,
    application: PelmeTiaApplication,
    consent: SourceConsentEntity,
) {
    // Two-step confirmation, as for the mood-data erase: the first click only sets the flag and returns.
    if (!readHealthEraseConfirmed(healthEraseConfirmed)) {
        writeHealthEraseConfirmed(healthEraseConfirmed, true)
        return
    }

    // healthEraseConfirmed is handed on and is not reset in this function.
    scope.launch {
        eraseHealthData(
            dao = dao,
            app = application,
            health = consent,
            confirmHealthErase = healthEraseConfirmed,
        )
    }
}

/**
 * A full-width button whose text states the current on or off value. Disabled buttons still show
 * that value.
 */
@Composable
private fun ConsentButton(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        // The state is part of the label text, for example "Sync aggregates: Off".
        Text("$label: ${if (selected) "On" else "Off"}")
    }
}
