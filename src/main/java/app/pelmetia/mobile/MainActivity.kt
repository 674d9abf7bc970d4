/*
 * Hosts the Compose UI and sends provider authorization deep links, whether on the starting intent
 * or on later ones, to the account repository.
 */
package app.pelmetia.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.pelmetia.mobile.account.ProviderAuthorizationCallbackHandler
import app.pelmetia.mobile.ui.PelmeTiaApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the application object is not a
        // PelmeTiaApplication.
        setContent { PelmeTiaApp(application as PelmeTiaApplication) }
        // The update check runs only when the distribution policy approves it for this build's
        // flag.
        if (DistributionPolicy.shouldCheckDirectUpdates(BuildConfig.DIRECT_UPDATE_ENABLED)) {
            DirectUpdateChecker.check(this)
        }
        // The starting intent may itself be a provider callback, so it is handled on create as
        // well.
        handleProviderCallback(intent)
    }

    /**
     * Links that arrive while this activity already exists come here and are handled the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleProviderCallback(intent)
    }

    // Only the provider deep link carries data; the launcher start does not.
    private fun handleProviderCallback(intent: Intent?) {
        val link = intent?.dataString ?: return
        val repository = (application as PelmeTiaApplication).accountRepository
        // The claim runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            // A link the handler does not accept is reported to the repository as a rejected
            // callback.
            if (!ProviderAuthorizationCallbackHandler(repository::claimProviderAuthorization).handle(link)) {
                repository.rejectProviderAuthorizationCallback()
            }
        }
    }
}
