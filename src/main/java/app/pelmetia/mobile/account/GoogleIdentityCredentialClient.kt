/*
 * Gets a Google ID token through Credential Manager's sign-in-with-Google option, tied to a nonce
 * from the caller, and can clear the stored credential state. identityToken needs a non-blank
 * server client id. Every request or parsing failure becomes a GoogleIdentityCredentialException
 * with a readable message.
 */
package app.pelmetia.mobile.account

import android.content.Context

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

class GoogleIdentityCredentialClient(
    context: Context,
    private val serverClientId: String
) {
    /**
     * Built once from the constructor context, while each token request passes its own activity
     * context.
     */
    private val credentialManager = CredentialManager.create(context)

    val isConfigured: Boolean
        get() = serverClientId.isNotBlank()

    /**
     * The nonce is set on the Google option, so the issued ID token carries it.
     */
    suspend fun identityToken(activityContext: Context, providerNonce: String): String {
        // A blank server client id throws IllegalStateException here, before any sign-in UI is
        // shown.
        check(isConfigured) { "Google sign-in is not configured in this build." }
        val googleIdOption = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(providerNonce)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()
        // The first matching catch wins, so the cancellation and no-credential subclasses come
        // before their parent GetCredentialException.
        val result = try {
            credentialManager.getCredential(activityContext, request)
        } catch (_: GetCredentialCancellationException) {
            throw GoogleIdentityCredentialException("Google sign-in was canceled.")
        } catch (_: NoCredentialException) {
            throw GoogleIdentityCredentialException("No Google account is available on this device.")
        } catch (_: GetCredentialException) {
            throw GoogleIdentityCredentialException("Google sign-in could not be completed.")
        }
        // Any result that is not a CustomCredential is rejected here.
        val credential = result.credential as? CustomCredential
            ?: throw GoogleIdentityCredentialException("Google did not return a supported credential.")
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw GoogleIdentityCredentialException("Google did not return an ID token.")
        }
        return try {
            // Parses the credential bundle; malformed data raises the parsing exception that is
            // mapped below.
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (_: GoogleIdTokenParsingException) {
            throw GoogleIdentityCredentialException("Google returned an invalid sign-in response.")
        }
    }

    /**
     * Exceptions from this call pass through unwrapped, unlike those in identityToken.
     */
    suspend fun clearCredentialState() {
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }
}
