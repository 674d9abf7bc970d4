/*
 * Provides the sources-screen texts as composable lambdas, each wrapping one Material3 Text with a
 * hard-coded English string. LazyItemScope lambdas can serve as whole lazy-list items. RowScope
 * lambdas fit button-style content slots, and receiverless ones fit field labels or supporting
 * text. Only sourcesHeading carries heading semantics and headlineLarge styling, read from
 * MaterialTheme when composed. Because every value is created once with the object, recomposition
 * reuses the same lambda instances.
 */
package app.pelmetia.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

internal object SourcesScreenTexts {
  internal val sourcesHeading: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "Sources",
      modifier = Modifier.semantics { heading() },
      style = MaterialTheme.typography.headlineLarge,
    )
  }

  /**
   * Uses the default text style and no width limit, so the two sentences wrap within whatever
   * width the list item gives.
   */
  internal val signInHintText: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text =
          "Sign in from Settings to see server-managed sources. Local sources remain available without an account."
    )
  }

  internal val refresh: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Refresh"
    )
  }

  internal val blueskyAppPassword: @Composable () -> Unit = @Composable {
    Text(
      text = "Bluesky app password"
    )
  }

  /**
   * This lambda only displays a statement about how the password is handled. The behaviour it
   * describes depends on the code that sends the password, not on this text.
   */
  internal val appPasswordHintText: @Composable () -> Unit = @Composable {
    Text(
      text =
          "Use an app password, never your main password. It is sent once and not stored on this device."
    )
  }

  internal val connectWithAppPassword: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Connect with app password"
    )
  }

  internal val eraseUploadedHealthConnectData: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Erase uploaded Health Connect data"
    )
  }

  internal val reconnect: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Reconnect"
    )
  }

  internal val syncNow: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Sync now"
    )
  }

  internal val disconnect: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Disconnect"
    )
  }

  internal val disconnectAndDeleteDerivedData: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Disconnect and delete derived data"
    )
  }

  internal val keepConnection: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Keep connection"
    )
  }

  /**
   * Its wording differs from eraseUploadedHealthConnectData by the Confirm prefix, so the two
   * labels read differently to users and to screen readers.
   */
  internal val confirmEraseUploadedHealthConnectData: @Composable (RowScope.() -> Unit) =
      @Composable {
    Text(
      text = "Confirm erase uploaded Health Connect data"
    )
  }

  internal val keepUploadedHealthConnectData: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Keep uploaded Health Connect data"
    )
  }
}
