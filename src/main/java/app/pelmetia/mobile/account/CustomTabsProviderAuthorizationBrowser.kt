/*
 * Opens a provider authorization URL in a Custom Tab, but only after
 * isAllowedProviderAuthorizationUrl accepts the raw string.
 */
package app.pelmetia.mobile.account

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

object CustomTabsProviderAuthorizationBrowser : ProviderAuthorizationBrowser {
    override fun open(context: Context, authorizationUrl: String) {
        val uri = Uri.parse(authorizationUrl)
        // A rejected URL makes require throw IllegalArgumentException, so no tab opens; the parse
        // above runs first but does not change that outcome.
        require(isAllowedProviderAuthorizationUrl(authorizationUrl)) {
            "Provider authorization must use the Quantified Mind secure connection URL."
        }
        // Shows the page title in the toolbar.
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(context, uri)
    }
}
