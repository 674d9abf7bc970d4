/*
 * Holds the account-settings texts as composable lambdas. Each lambda emits one Material3 Text
 * with a hard-coded English string. Most take a RowScope receiver, so they fit content slots typed
 * RowScope.() -> Unit, such as a Material3 Button's content. The email and sixDigitCode lambdas
 * take no receiver, so they fit plain slots like a text field label. The values are created once
 * with the object and are shared by every composition that reads them.
 */
package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AccountSettingsTexts {
  internal val keepUnassignedHistoryLocal: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Keep unassigned history local"
    )
  }

  internal val turnOffAccountSync: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Turn off account sync"
    )
  }

  internal val refreshLinkedAccountsAndSources: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Refresh linked accounts and sources"
    )
  }

  internal val linkGoogleAccount: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Link Google account"
    )
  }

  internal val revokeSessionAndSignOut: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Revoke session and sign out"
    )
  }

  internal val confirmDeleteAccountAndCloudData: @Composable (RowScope.() -> Unit) =
      @Composable {
    Text(
      text = "Confirm delete account and cloud data"
    )
  }

  internal val keepMyAccount: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Keep my account"
    )
  }

  internal val deleteAccountAndCloudData: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Delete account and cloud data"
    )
  }

  internal val signInWithGoogle: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Sign in with Google"
    )
  }

  /**
   * Unlike the button labels, this lambda has no receiver, so it cannot be passed where a RowScope
   * lambda is required, and a RowScope lambda cannot be passed here.
   */
  internal val email: @Composable () -> Unit = @Composable {
    Text(
      text = "Email"
    )
  }

  internal val emailMeACode: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Email me a code"
    )
  }

  /**
   * The text names the expected length only; this lambda does no input checking.
   */
  internal val sixDigitCode: @Composable () -> Unit = @Composable {
    Text(
      text = "Six-digit code"
    )
  }

  internal val verifyAndSignIn: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Verify and sign in"
    )
  }
}
