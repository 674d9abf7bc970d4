/*
 * Runs the repository's Google authentication with the SIGN_IN intent, turning the nonce it
 * supplies into an identity token.
 */
package app.pelmetia.mobile.ui

import android.app.Activity

import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.GoogleIdentityCredentialClient
import app.pelmetia.mobile.account.MobileIdentityIntent

internal suspend fun signInWithGoogle(
    repository: AccountRepository,
    client: GoogleIdentityCredentialClient,
    activity: Activity?,
) {
    // The activity is only checked when the repository invokes this lambda, so a null activity
    // fails inside that call.
    repository.authenticateWithGoogle(MobileIdentityIntent.SIGN_IN) { nonce ->
        signInIdentityToken(client, activity, nonce)
    }
}
