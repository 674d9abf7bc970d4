/*
 * Renders the account settings panel as a pure function of an AccountState snapshot, choosing a
 * signed-in or signed-out layout from state.signedIn. Each action button launches a suspend call,
 * either on the repository or through the linkWithGoogle, signInWithGoogle and signOutAction
 * helpers, in a coroutine scope tied to this composition. The result of that call reaches the
 * screen only through a new AccountState passed in by the caller. Only the typed email, the typed
 * code and the delete-confirmation flag are held locally. While state.busy is true, every action
 * button and both Google buttons are disabled, so a second request cannot start from this screen
 * until the state clears it.
 */
package app.pelmetia.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.AccountState
import app.pelmetia.mobile.account.GoogleIdentityCredentialClient

import kotlinx.coroutines.launch

/**
 * Reads no repository data directly: everything shown comes from state, and repository is used
 * only inside click handlers.
 */
@Composable
fun AccountSettings(
    state: AccountState,
    repository: AccountRepository,
    googleIdentityClient: GoogleIdentityCredentialClient,
    modifier: Modifier = Modifier,
) {
    // These three values live in remember, so they survive recomposition but reset whenever this
    // composable leaves and re-enters the composition.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when this composable leaves the composition, which
    // also cancels any repository call still in flight.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on context, so the wrapper chain is walked again only when the context changes. A null
    // result disables both Google buttons.
    val activity = remember(context) { context.findActivity() }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(text = "Account", style = MaterialTheme.typography.titleMedium)
        if (state.signedIn) {
            Text(
                text = state.accountLabel?.let { "Signed in as $it." }
                    ?: "Signed in with a revocable Android device session.",
            )
            Text(
                text = "Signing in does not enable local collection, insights, or aggregate sync.",
                style = MaterialTheme.typography.bodySmall,
            )
            // With sync off, the texts and buttons offer two choices when there is unassigned
            // local history (a pending count above zero or a non-empty preview), and only one
            // choice otherwise.
            if (!state.currentAccountSyncEnabled) {
                Text(
                    text = if (state.pendingUnassignedSyncCount > 0 || state.unassignedHistoryPreview.isNotEmpty()) {
                        "${state.unassignedHistoryPreview.sumOf { it.count }} eligible local record(s) are not attached to any account. Choose explicitly whether this account may receive them."
                    } else {
                        "Account sync is off. New local entries remain unassigned until you explicitly enable it."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                if (state.unassignedHistoryPreview.isNotEmpty()) {
                    Text("Eligible local history", style = MaterialTheme.typography.labelLarge)
                    state.unassignedHistoryPreview.forEach { row ->
                        val dateLabel = when {
                            row.earliestDate == null -> ""
                            row.earliestDate == row.latestDate -> " on ${row.earliestDate}"
                            else -> " from ${row.earliestDate} to ${row.latestDate}"
                        }
                        Text(
                            text = "${row.category}: ${row.count}$dateLabel",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        text = "Private mood notes are excluded from account sync.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This button calls confirmSyncUnassignedHistory in both cases; only its label
                // changes with the unassigned-history condition.
                Button(
                    onClick = { scope.launch { repository.confirmSyncUnassignedHistory() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text(
                        if (state.pendingUnassignedSyncCount > 0 || state.unassignedHistoryPreview.isNotEmpty()) {
                            "Enable sync and attach unassigned history"
                        } else {
                            "Enable account sync for future entries"
                        },
                    )
                }
                // The future-entries-only alternative is offered only when there is unassigned
                // history to leave behind.
                if (state.pendingUnassignedSyncCount > 0 || state.unassignedHistoryPreview.isNotEmpty()) {
                    Button(
                        onClick = { scope.launch { repository.enableAccountSyncForFutureEntries() } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                    ) {
                        Text("Enable sync for future entries only")
                    }
                }
            } else {
                Text("Account sync: On", style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = { scope.launch { repository.disableAccountSync() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text("Stop further account sync")
                }
            }
            if (state.identities.isNotEmpty()) {
                Text("Linked sign-in methods", style = MaterialTheme.typography.labelLarge)
                // Only the first character of the provider is uppercased, so "google" displays as
                // "Google".
                state.identities.forEach { identity ->
                    Text(
                        text = "${identity.provider.replaceFirstChar { it.uppercase() }}: ${identity.accountLabel}",
                    )
                }
            }
            Button(
                onClick = { scope.launch { repository.refreshSources() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            ) {
                Text("Refresh account status")
            }
            // Matching is exact and case-sensitive on "google". The link button appears only when
            // no identity with that provider is listed.
            val googleIdentity = state.identities.firstOrNull { it.provider == "google" }
            if (googleIdentity == null) {
                Button(
                    onClick = { scope.launch { linkWithGoogle(repository, googleIdentityClient, activity) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && googleIdentityClient.isConfigured && activity != null,
                ) {
                    Text("Link Google account")
                }
            }
            Button(
                onClick = { scope.launch { signOutAction(repository, googleIdentityClient) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
            ) {
                Text("Sign out this device session")
            }
            // Deletion takes two presses. The first sets confirmDelete, and only the second button
            // calls deleteAccount. "Keep account" returns to the single button, and nothing here
            // resets the flag after deleteAccount runs.
            if (confirmDelete) {
                Text(
                    text = "This permanently deletes your Quantified Mind account and cloud data. Local data remains until you erase it separately.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Button(
                    onClick = { scope.launch { repository.deleteAccount() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text("Permanently delete account")
                }
                Button(
                    onClick = { confirmDelete = false },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text("Keep account")
                }
            } else {
                Button(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                ) {
                    Text("Delete account")
                }
            }
        } else {
            // Signed-out layout: Google sign-in plus an email-code flow, where requestCode is
            // called first and verifyCode afterwards.
            Text("Invite-only access", style = MaterialTheme.typography.labelLarge)
            Text(
                "You can keep using mood logging and local insights without an account.",
            )
            Button(
                onClick = { scope.launch { signInWithGoogle(repository, googleIdentityClient, activity) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && googleIdentityClient.isConfigured && activity != null,
            ) {
                Text("Continue with Google on this device")
            }
            if (!googleIdentityClient.isConfigured) {
                Text(
                    text = "Google sign-in is not configured in this build.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Google sign-in never merges accounts just because their email addresses match.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "New accounts remain invite-only. Sign in by email first, then link Google from this screen.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // The email is passed exactly as typed. The button only requires it to contain a
            // non-whitespace character.
            Button(
                onClick = { scope.launch { repository.requestCode(email) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy && email.isNotBlank(),
            ) {
                Text("Email signature code")
            }
            // The code field and the Sign in button appear only once the state reports
            // waitingForCode, which depends on requestCode having been called.
            if (state.waitingForCode) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Six-digit code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Button(
                    onClick = { scope.launch { repository.verifyCode(email, code) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && code.length == 6,
                ) {
                    Text("Sign in")
                }
            }
        }
        // The spinner, message and error appear below both layouts. Message and error are
        // independent, so both can show at once.
        if (state.busy) {
            CircularProgressIndicator()
        }
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Walks the baseContext chain of wrappers and returns the first Activity it finds. It returns null
 * once it reaches a context that is not a ContextWrapper without having found one.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) {
            return current
        }
        current = current.baseContext
    }
    return null
}
