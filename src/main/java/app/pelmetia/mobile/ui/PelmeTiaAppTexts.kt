/*
 * Supplies the fixed texts for the history list and for its mood-log edit, delete and sync-retry
 * controls, each a composable lambda wrapping one Material3 Text. The receiver type decides where
 * each lambda fits. LazyItemScope lambdas can be the body of a lazy list item, and RowScope
 * lambdas can fill a button-style content slot. Receiverless lambdas fit plain slots such as
 * dialog titles, dialog bodies or field labels. Only historyHeading adds styling or semantics; the
 * rest take the surrounding default text style.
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

internal object PelmeTiaAppTexts {
  /**
   * Marked as a heading in semantics, so accessibility services can move between headings.
   * headlineLarge is read from MaterialTheme at composition, so it follows the active theme.
   */
  internal val historyHeading: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "History",
      modifier = Modifier.semantics { heading() },
      style = MaterialTheme.typography.headlineLarge,
    )
  }

  internal val noMoodLogsOnThisDevice: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "No mood logs on this device."
    )
  }

  internal val edit: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Edit"
    )
  }

  internal val delete: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Delete"
    )
  }

  internal val deleteMoodLog: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Delete mood log"
    )
  }

  /**
   * Same wording as cancelEditLabel but a separate value, so changing one leaves the other as it
   * is.
   */
  internal val cancelDeleteLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Cancel"
    )
  }

  internal val deleteThisMoodLog: @Composable () -> Unit = @Composable {
    Text(
      text = "Delete this mood log?"
    )
  }

  /**
   * Long body text with no maxLines set, so it wraps onto as many lines as the available width
   * needs.
   */
  internal val deleteMoodLogWarning: @Composable () -> Unit = @Composable {
    Text(
      text = "This immediately erases its state, confidence, and private note on this device. A content-free deletion notice stays queued until it can sync."
    )
  }

  internal val saveChanges: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Save changes"
    )
  }

  internal val cancelEditLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Cancel"
    )
  }

  internal val editMoodLog: @Composable () -> Unit = @Composable {
    Text(
      text = "Edit mood log"
    )
  }

  /**
   * The 0–100 range appears only in the label; nothing here clamps or checks the entered value.
   */
  internal val confidenceLabel: @Composable () -> Unit = @Composable {
    Text(
      text = "Confidence (0–100)"
    )
  }

  internal val privateNote: @Composable () -> Unit = @Composable {
    Text(
      text = "Private note"
    )
  }

  internal val retryQueuedSync: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Retry queued sync"
    )
  }

  internal val retryFailedMoodSync: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Retry failed mood sync"
    )
  }

  internal val copySyncStatus: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Copy sync status"
    )
  }

  internal val retryFailedHealthConnectSync: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
      text = "Retry failed Health Connect sync"
    )
  }
}
