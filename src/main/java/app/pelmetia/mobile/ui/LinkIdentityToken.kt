/*
 * Returns the client's identity token for the nonce; a null activity throws
 * IllegalArgumentException before the client is reached.
 */
package app.pelmetia.mobile.ui

import android.app.Activity

import app.pelmetia.mobile.account.GoogleIdentityCredentialClient

internal suspend fun linkIdentityToken(
    client: GoogleIdentityCredentialClient,
    activity: Activity?,
    nonce: String,
): String {
    return client.identityToken(requireNotNull(activity), nonce)
}
