package app.pelmetia.mobile.ui

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.GoogleIdentityCredentialClient

/**
 * Suspends until signOut returns; exceptions from signOut propagate, while those from clearing
 * credentials are swallowed.
 */
internal suspend fun signOutAction(
    repository: AccountRepository,
    credentialClient: GoogleIdentityCredentialClient,
) {
    repository.signOut()
    // Only clear the cached credentials once sign-out has taken effect.
    if (repository.state.value.signedIn) {
        return
    }
    // Clearing the Credential Manager state is best-effort; failures are ignored.
    runCatching { credentialClient.clearCredentialState() }
}
