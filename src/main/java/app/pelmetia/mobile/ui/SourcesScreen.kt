/*
 * Renders the account's source inventory as a scrolling list in which each provider row can start,
 * repair, sync or remove a connection by launching AccountRepository calls in the screen's
 * coroutine scope. Data flows one way: AccountState supplies the sources, the pending
 * authorization, busy, message and error, and the repository is expected to update that state
 * after each call. Destructive choices are two-step: a row button only stores the requested action
 * or raises a flag in remembered state, and the repository call runs only when the matching
 * confirmation block is confirmed. The top-level capability predicates decide which controls a row
 * shows, and every action button is disabled while state.busy is true.
 */
package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.account.ConnectedSource
import app.pelmetia.mobile.account.ConnectorCapability
import app.pelmetia.mobile.account.SourceInventoryItem
import app.pelmetia.mobile.account.healthConnectSourceInstanceKey

import kotlinx.coroutines.launch

@Composable
fun SourcesScreen(
    state: AccountState,
    repository: AccountRepository,
    deviceId: String,
    openProviderAuthorization: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched here belong to the composition, so a repository call still running when
    // the screen leaves composition is cancelled with this scope.
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from state.sources, so a refresh that changes connections
    // or availability immediately changes which rows appear.
    val visibleSources = visibleSourceInventory(state.sources)
    // Plain remember rather than rememberSaveable, so an open erase confirmation is dropped if the
    // activity is recreated.
    val eraseConfirmationVisible = remember { mutableStateOf(false) }
    // Null means no provider confirmation is shown; a second disconnect or erase request replaces
    // the stored action rather than queueing it.
    val providerActionState = remember { mutableStateOf<ProviderSourceAction?>(null) }
    // Keyed on signedIn, so this runs on first composition and again whenever sign-in flips; it
    // fetches only when the list is empty, so returning to the screen with loaded sources does not
    // refetch.
    LaunchedEffect(state.signedIn) {
        if (state.signedIn && state.sources.isEmpty()) repository.refreshSources()
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Text("Sources", style = MaterialTheme.typography.headlineSmall) }
        // Signed-out users see only the heading and the hint; no repository call is offered.
        if (!state.signedIn) {
            item(content = SourcesScreenTexts.signInHintText)
        } else {
            item {
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text("Provider inventory", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = { scope.launch { repository.refreshSources() } },
                        enabled = !state.busy,
                    ) { Text("Refresh") }
                }
            }
            // LazyColumn keys must be unique, so this relies on each sourceType appearing at most
            // once in the visible inventory; the key also keeps each row's remembered text fields
            // attached to the same provider when the list order changes.
            items(visibleSources, key = { it.capability.sourceType }) { inventory ->
                SourceInventoryRow(
                    item = inventory,
                    pendingProviderSourceType = state.pendingProviderAuthorization?.sourceType,
                    beginAuthorization = { sourceType, identifier ->
                        scope.launch {
                            // The identifier is the trimmed handle or server for Bluesky and
                            // Mastodon and null otherwise; the repository hands the authorization
                            // URL to openProviderAuthorization.
                            repository.beginAuthorization(
                                sourceType,
                                onUrl = openProviderAuthorization,
                                providerIdentifier = identifier,
                            )
                        }
                    },
                    connectWithAppPassword = AppPasswordConnectHandler(scope, repository),
                    reconnect = ReconnectProviderHandler(scope, repository, openProviderAuthorization),
                    sync = SyncProviderHandler(scope, repository),
                    requestDisconnect = { provider -> providerActionState.value = ProviderSourceAction.Disconnect(provider) },
                    requestErase = { provider -> providerActionState.value = ProviderSourceAction.DisconnectAndDelete(provider) },
                    eraseUploadedHealthConnectData = if (
                        canEraseUploadedHealthConnectData(inventory, deviceId)
                    ) {
                        { eraseConfirmationVisible.value = true }
                    } else {
                        // A null callback hides the erase button in the row, so only the row for
                        // this device's uploaded Health Connect source gets it.
                        null
                    },
                    enabled = !state.busy,
                )
            }
            // The confirmation is appended after all rows, not beside the row that raised it, so
            // it appears at the end of the list.
            if (eraseConfirmationVisible.value) {
                item {
                    CloudHealthConnectEraseConfirmation(
                        enabled = !state.busy,
                        onConfirm = {
                            scope.launch {
                                // The flag is cleared only after this suspend call returns, so the
                                // confirmation stays on screen until then.
                                repository.eraseUploadedHealthConnectData()
                                eraseConfirmationVisible.value = false
                            }
                        },
                        onCancel = { eraseConfirmationVisible.value = false },
                    )
                }
            }
            providerActionState.value?.let { action ->
                item {
                    ProviderSourceConfirmation(
                        action = action,
                        enabled = !state.busy,
                        onConfirm = {
                            scope.launch {
                                // Cleared first so the confirmation disappears as soon as the
                                // coroutine starts; the captured action, not the state value,
                                // decides which call follows.
                                providerActionState.value = null
                                when (action) {
                                    is ProviderSourceAction.Disconnect ->
                                        repository.disconnectProvider(action.source)
                                    is ProviderSourceAction.DisconnectAndDelete ->
                                        repository.disconnectAndDeleteProvider(action.source)
                                }
                            }
                        },
                        onCancel = { providerActionState.value = null },
                    )
                }
            }
            // A null completionNonce is shown as still waiting in the browser, and a non-null one
            // as finishing with retries; for example, sourceType "mastodon" is shown as
            // "Mastodon".
            state.pendingProviderAuthorization?.let { pending ->
                item {
                    Text(
                        text = if (pending.completionNonce == null) {
                            "${pending.sourceType.replaceFirstChar { it.uppercase() }} connection is waiting in your browser. Complete it there, then return to this app. If you closed the browser, begin a new connection below."
                        } else {
                            "Finishing your ${pending.sourceType.replaceFirstChar { it.uppercase() }} connection. It will retry when this app can reach the server."
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Message and error are independent, so both lines can appear at once under the
            // inventory.
            state.message?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.primary) }
            }
            state.error?.let { error ->
                item { Text(error, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

/**
 * Keeps any source with at least one connected account and otherwise hides Reddit and anything
 * needing approval: an unconnected "reddit" row is dropped, a "reddit" row with one connection is
 * kept, and an unconnected row with availability "approval_required" is dropped.
 */
fun visibleSourceInventory(items: List<SourceInventoryItem>): List<SourceInventoryItem> = items.filter { item ->
    // Unconnected Reddit sources and sources awaiting approval are not listed.
    item.connected.isNotEmpty() ||
        (item.capability.sourceType != "reddit" && item.capability.availability != "approval_required")
}

@Composable
fun SourceInventoryRow(
    item: SourceInventoryItem,
    pendingProviderSourceType: String?,
    beginAuthorization: (String, String?) -> Unit,
    connectWithAppPassword: (String, String, String) -> Unit,
    reconnect: (ConnectedSource) -> Unit,
    sync: (ConnectedSource) -> Unit,
    requestDisconnect: (ConnectedSource) -> Unit,
    requestErase: (ConnectedSource) -> Unit,
    eraseUploadedHealthConnectData: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val capability = item.capability
    // Each remembered field is keyed on sourceType, so a composable reused for a different
    // provider starts with empty text instead of the previous provider's input.
    val handle = remember(capability.sourceType) { mutableStateOf("") }
    val appPasswordVisible = remember(capability.sourceType) { mutableStateOf(false) }
    // The app password lives only in this in-memory state and is wiped when the section is hidden
    // or the connection is submitted.
    val appPassword = remember(capability.sourceType) { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(capability.displayName, style = MaterialTheme.typography.titleMedium)
        // Connected providers show per-account status and management; the connect controls below
        // appear only when no account is connected.
        if (item.connected.isNotEmpty()) {
            item.connected.forEach { source ->
                Text("${source.displayName ?: source.sourceId ?: capability.displayName}: ${source.status}")
                // The raw sourceId gets its own line only when it differs from the display name
                // used in the status line above.
                if (source.displayName != null && source.sourceId != null && source.sourceId != source.displayName) {
                    Text(source.sourceId, style = MaterialTheme.typography.bodySmall)
                }
                source.lastSuccessfulAt?.let {
                    Text("Last successful sync: $it", style = MaterialTheme.typography.bodySmall)
                }
                source.freshnessDeadline?.let {
                    Text("Fresh through: $it", style = MaterialTheme.typography.bodySmall)
                }
                // Management buttons are shown only for providers whose connection modes include
                // OAuth or app passwords; other connected sources show status only.
                if (canManageExistingProviderSource(capability)) {
                    ProviderSourceActions(
                        source = source,
                        canReconnect = canReconnectNativeProvider(capability),
                        enabled = enabled,
                        onSync = { sync(source) },
                        onReconnect = { reconnect(source) },
                        onDisconnect = { requestDisconnect(source) },
                        onErase = { requestErase(source) },
                    )
                }
            }
        } else {
            // With no connected account, the label explains whether and why the connect button
            // below is present.
            Text(
                sourceAvailabilityLabel(
                    availability = capability.availability,
                    canBeginAuthorization = canBeginNativeProviderAuthorization(capability),
                ),
            )
            if (canBeginNativeProviderAuthorization(capability)) {
                // A pending authorization for this provider only changes the button text; pressing
                // it again starts a new authorization rather than resuming the old one.
                val authorizationPending = pendingProviderSourceType == capability.sourceType
                // Bluesky needs a handle and Mastodon needs a server name before authorization can
                // start; the same handle field is reused by the app-password form.
                if (capability.sourceType in setOf("bluesky", "mastodon")) {
                    OutlinedTextField(
                        value = handle.value,
                        onValueChange = { handle.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(if (capability.sourceType == "bluesky") "Bluesky handle" else "Mastodon server")
                        },
                        supportingText = {
                            Text(
                                if (capability.sourceType == "bluesky") "For example, name.bsky.social"
                                else "For example, mastodon.social. Enter the server, not your handle.",
                            )
                        },
                        singleLine = true,
                    )
                }
                // For example, Mastodon with a blank field gives false and the button stays
                // disabled, while a provider that needs no handle is enabled whenever the row is.
                val canBegin = enabled &&
                    (capability.sourceType !in setOf("bluesky", "mastodon") || handle.value.isNotBlank())
                Button(
                    onClick = {
                        beginAuthorization(
                            capability.sourceType,
                            handle.value.trim().takeIf {
                                // Both conditions are needed: other providers pass null even if
                                // stale handle text exists, and a blank handle also becomes null.
                                capability.sourceType in setOf("bluesky", "mastodon") &&
                                    it.isNotBlank()
                            },
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canBegin,
                ) {
                    Text(
                        if (authorizationPending) "Start a new ${capability.displayName} connection"
                        else "Connect ${capability.displayName}",
                    )
                }
                // The app-password path sits inside the can-begin branch, so it is offered only
                // when authorization can also start in the app.
                if (canConnectWithAppPassword(capability)) {
                    Button(
                        onClick = {
                            appPasswordVisible.value = !appPasswordVisible.value
                            if (!appPasswordVisible.value) appPassword.value = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                    ) {
                        // The label reflects the toggle, so the same button opens and closes the
                        // form.
                        Text(
                            if (appPasswordVisible.value) "Hide app-password connection"
                            else "Advanced: connect with an app password",
                        )
                    }
                    if (appPasswordVisible.value) {
                        OutlinedTextField(
                            value = appPassword.value,
                            onValueChange = { appPassword.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Bluesky app password") },
                            supportingText = {
                                Text(
                                    "Paste the password for this handle, not your normal account password",
                                )
                            },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                        // Submitting requires both the handle typed in the field above and a
                        // non-blank app password.
                        val canSubmit = enabled &&
                            handle.value.isNotBlank() &&
                            appPassword.value.isNotBlank()
                        // The password is copied and the field cleared and hidden before the
                        // handler runs, so the text is gone from the form whatever happens in the
                        // connection attempt; only the handle is trimmed, and the password is
                        // passed exactly as typed.
                        Button(
                            onClick = {
                                val password = appPassword.value
                                appPassword.value = ""
                                appPasswordVisible.value = false
                                connectWithAppPassword(
                                    capability.sourceType,
                                    handle.value.trim(),
                                    password,
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canSubmit,
                        ) { Text("Connect and erase app-password text") }
                    }
                }
            }
        }
        // Underscores in the processing value become spaces, so "a_b" is displayed as "a b"; the
        // classifier status is displayed as received.
        Text(
            text = "Processing: ${capability.processing.replace('_', ' ')} · " +
                "Classifier: ${capability.classifierStatus}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown below the rest of the row whether or not the row is in its connected branch, as
        // long as the screen supplied a callback.
        eraseUploadedHealthConnectData?.let { erase ->
            Button(
                onClick = erase,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) { Text("Erase uploaded Health Connect data") }
        }
    }
}

/**
 * Sources that need reauthentication get a reconnect action in place of sync;
 * disconnect and erase are always offered.
 */
@Composable
private fun ProviderSourceActions(
    source: ConnectedSource,
    canReconnect: Boolean,
    enabled: Boolean,
    onSync: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onErase: () -> Unit,
) {
    // Only these two statuses replace Sync with a reconnect path; any other status, including
    // unknown ones, gets Sync.
    if (source.status in setOf("reauth_required", "disconnected")) {
        // When in-app authorization is unavailable, the user gets an instruction instead of a
        // button.
        if (canReconnect) {
            Button(
                onClick = onReconnect,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) { Text("Reconnect") }
        } else {
            Text(
                "Reconnect this provider where you originally connected it.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    } else {
        Button(
            onClick = onSync,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text("Sync") }
    }
    // Disconnect and erase appear for every status and only record the request; the screen shows a
    // confirmation before anything is sent.
    Button(
        onClick = onDisconnect,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text("Disconnect only this account") }
    Button(
        onClick = onErase,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) { Text("Disconnect and erase this account's data") }
}

/**
 * Require a deliberate second action before a provider disconnection or
 * deletion can start.
 */
@Composable
private fun ProviderSourceConfirmation(
    action: ProviderSourceAction,
    enabled: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Falls back to sourceType when the source has no display name, so the title always names the
    // provider.
    val providerName = action.source.displayName ?: action.source.sourceType
    // This single flag selects the title, explanation and confirm label, keeping all three
    // consistent with the action that will run.
    val erasing = action is ProviderSourceAction.DisconnectAndDelete
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = if (erasing) "Disconnect and erase $providerName?" else "Disconnect $providerName?",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = if (erasing) {
                "This removes only this connected provider account and its derived aggregates. Other accounts and local data stay intact."
            } else {
                "This clears the provider connection but keeps its existing derived aggregates in your account."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            Text(if (erasing) "Confirm disconnect and delete" else "Confirm disconnect")
        }
        // Cancel is disabled while busy, like Confirm, so the block cannot be dismissed during a
        // repository call.
        Button(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text("Cancel") }
    }
}

/**
 * Require a deliberate second action before erasing uploaded Health Connect data.
 */
@Composable
private fun CloudHealthConnectEraseConfirmation(
    enabled: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Shows no device details, because the screen offers this only after matching the source to
    // this device's key.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Erase uploaded Health Connect data?",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "This erases only this Android device's uploaded Health Connect aggregates from your account. " +
                "Local Health Connect data stays on this device.",
            style = MaterialTheme.typography.bodySmall,
        )
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text("Confirm erase") }
        Button(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text("Cancel") }
    }
}

/** Names why the connect button is absent. */
fun sourceAvailabilityLabel(
    availability: String,
    canBeginAuthorization: Boolean,
): String = when {
    // Checked first, so a provider that can begin authorization gets this label even if its
    // availability is "export_only" or "approval_required".
    canBeginAuthorization -> "Connect this provider in the app"
    availability == "export_only" -> "Import only"
    availability == "approval_required" -> "Pilot approval required"
    else -> "No in-app login available"
}

/** Whether authorization for this provider can be started from the app. */
fun canBeginNativeProviderAuthorization(item: ConnectorCapability): Boolean =
    item.canBeginAuthorization

/** Whether a connected source of this provider can be reauthorized from the app. */
fun canReconnectNativeProvider(item: ConnectorCapability): Boolean =
    item.nativeAuthorizationAvailable

/** App passwords are offered only for Bluesky. */
fun canConnectWithAppPassword(item: ConnectorCapability): Boolean =
    item.canUseAppPassword && item.sourceType == "bluesky"

/** Sources connected through OAuth or an app password can be managed in the app. */
fun canManageExistingProviderSource(item: ConnectorCapability): Boolean =
    item.connectionModes.any { it in setOf("oauth", "app_password") }

/**
 * Only the Health Connect source uploaded from this Android device can be erased.
 */
fun canEraseUploadedHealthConnectData(
    item: SourceInventoryItem,
    deviceId: String,
): Boolean = item.capability.sourceType == "health_connect" &&
    item.capability.eraseSupported &&
    item.connected.any {
        // The expected key is derived from this device's id, so uploads from other devices never
        // qualify even when erase is supported.
        it.sourceInstanceKey == healthConnectSourceInstanceKey(deviceId)
    }
