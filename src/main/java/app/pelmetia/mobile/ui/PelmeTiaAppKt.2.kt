package app.pelmetia.mobile.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.PendingSyncEntity
import app.pelmetia.mobile.data.ServerDailySignalEntity
import app.pelmetia.mobile.data.ServerMoodReportEntity
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectRepository
import app.pelmetia.mobile.health.HealthConnectState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each of these helpers only reads or writes .value and returns the value current at call time.
 */
private fun readFailedCount(
    state: State<Int>,
): Int = state.value

/**
 * readPendingSyncs and readPendingOperations have identical bodies.
 */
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

private fun readDeleteAllConfirmed(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeDeleteAllConfirmed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readRetryConfirmed(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeRetryConfirmed(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readPermissionRequest(
    state: MutableState<HealthPermissionRequest>,
): HealthPermissionRequest = state.value

private fun setPermissionRequest(
    state: MutableState<HealthPermissionRequest>,
    request: HealthPermissionRequest,
) {
    state.value = request
}

private fun readHealthState(
    state: State<HealthConnectState>,
): HealthConnectState = state.value

/**
 * The granted set is ignored here; handlePermissionResult is given requestedRef instead, which the
 * click handlers set before each launch, so it knows which permission group was asked for.
 */
private fun onPermissionResult(
    scope: CoroutineScope,
    healthRepository: HealthConnectRepository,
    dao: MoodDao,
    consent: SourceConsentEntity?,
    appContext: Context,
    requestedRef: MutableState<HealthPermissionRequest>,
    @Suppress("UNUSED_PARAMETER") granted: Set<String>,
) {
    scope.launch {
        handlePermissionResult(
            healthRepository = healthRepository,
            dao = dao,
            consent = consent,
            appContext = appContext,
            requestedRef = requestedRef,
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
    requestedRef: MutableState<HealthPermissionRequest>,
) {
    // Order matters: the consent flag is checked first, then held permissions; the system prompt
    // appears only when neither applies.
    when {
        consent.collectLocally -> {
            scope.launch { enableLocalCollection(dao, consent) }
        }

        readHealthState(healthState).hasAnyCorePermission -> {
            scope.launch { syncCoreSources(dao, consent, healthRepository) }
        }

        else -> {
            // Set before launching so that requestedRef already names this request when the result
            // callback runs.
            setPermissionRequest(requestedRef, HealthPermissionRequest.CORE)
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
    requestedRef: MutableState<HealthPermissionRequest>,
) {
    // Same three-step order as local collection, for the cardiac permission group.
    when {
        consent.expandedCollection -> {
            scope.launch { enableExpandedCollection(dao, consent) }
        }

        readHealthState(healthState).hasAnyCardiacPermission -> {
            scope.launch { syncCardiacSources(dao, consent, healthRepository) }
        }

        else -> {
            setPermissionRequest(requestedRef, HealthPermissionRequest.CARDIAC)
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
    requestedRef: MutableState<HealthPermissionRequest>,
) {
    // Same order again; this branch takes no repository because syncBackgroundSource is called
    // without one.
    when {
        consent.backgroundCollection -> {
            scope.launch { enableBackgroundCollection(dao, consent) }
        }

        readHealthState(healthState).hasBackgroundPermission -> {
            scope.launch { syncBackgroundSource(dao, consent) }
        }

        else -> {
            setPermissionRequest(requestedRef, HealthPermissionRequest.BACKGROUND)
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
    requestedRef: MutableState<HealthPermissionRequest>,
) {
    // Same order, for the history permission.
    when {
        consent.extendedHistory -> {
            scope.launch { enableExtendedHistory(dao, consent) }
        }

        readHealthState(healthState).hasHistoryPermission -> {
            scope.launch { syncHistorySource(dao, consent, healthRepository) }
        }

        else -> {
            setPermissionRequest(requestedRef, HealthPermissionRequest.HISTORY)
            permissionLauncher.launch(HealthConnectRepository.HISTORY_PERMISSION)
        }
    }
}

private fun onRevokeClick(
    scope: CoroutineScope,
    dao: MoodDao,
    consent: SourceConsentEntity,
) {
    scope.launch { revokeSourceConsent(dao, consent) }
}

private fun onResetClick(
    scope: CoroutineScope,
    consent: SourceConsentEntity,
    dao: MoodDao,
    healthRepository: HealthConnectRepository,
    context: Context,
    healthState: State<HealthConnectState>,
) {
    // healthState is passed as State rather than its value, so resetSourceAccess can read it when
    // the coroutine runs, not only at click time.
    scope.launch {
        resetSourceAccess(
            consent = consent,
            dao = dao,
            healthRepository = healthRepository,
            context = context,
            healthState = healthState,
        )
    }
}

private fun onShareClick(
    scope: CoroutineScope,
    dao: MoodDao,
    context: Context,
) {
    scope.launch { shareMoodExport(dao, context) }
}

private fun onCopyStatusClick(
    statusText: String,
    context: Context,
    failedSyncs: State<List<PendingSyncEntity>>,
) {
    // The count is the size of the list at click time; with 2 entries the clip reads "Quantified
    // Mind mood sync status: 2 failed operation(s); " followed by statusText.
    val failedCount = readPendingSyncs(failedSyncs).size
    val copy =
        "Quantified Mind mood sync status: $failedCount failed operation(s); $statusText"
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is only the clip's label; the copied text is the second.
    manager.setPrimaryClip(
        ClipData.newPlainText("Quantified Mind sync status", copy),
    )
}

private fun onSyncLogClick(
    scope: CoroutineScope,
    statusText: String,
    context: Context,
    dao: MoodDao,
) {
    // statusText is captured when clicked, so the log gets that text even if the status changes
    // before the coroutine runs.
    scope.launch { writeSyncLog(statusText, context, dao) }
}

private fun onRetryPendingClick(
    scope: CoroutineScope,
    retryConfirmed: MutableState<Boolean>,
    dao: MoodDao,
) {
    // The first click only arms the confirmation; the second one runs the action.
    if (!readRetryConfirmed(retryConfirmed)) {
        writeRetryConfirmed(retryConfirmed, true)
        return
    }

    // The flag is not cleared here; retryPendingSync receives it.
    scope.launch { retryPendingSync(dao, retryConfirmed) }
}

private fun onDeleteAllClick(
    scope: CoroutineScope,
    deleteAllConfirmed: MutableState<Boolean>,
    dao: MoodDao,
    container: PelmeTiaApplication,
    consent: SourceConsentEntity,
) {
    // Two-step confirmation, as for retry: the first click only sets the flag and returns.
    if (!readDeleteAllConfirmed(deleteAllConfirmed)) {
        writeDeleteAllConfirmed(deleteAllConfirmed, true)
        return
    }

    // deleteAllConfirmed is handed on and is not reset in this function.
    scope.launch {
        deleteAllMoodData(
            dao = dao,
            container = container,
            consent = consent,
            deleteAllConfirmed = deleteAllConfirmed,
        )
    }
}

@Composable
private fun ConsentButton(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The button stretches to full width; enabled defaults to true.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        // selected changes only the text, for example "Steps: On" or "Steps: Off", not the
        // button's style.
        Text("$label: ${if (selected) "On" else "Off"}")
    }
}
