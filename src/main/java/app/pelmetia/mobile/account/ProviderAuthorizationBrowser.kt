/*
 * Declares how to open a provider authorization URL from an Android Context.
 */
package app.pelmetia.mobile.account

import android.content.Context

interface ProviderAuthorizationBrowser {
    fun open(context: Context, authorizationUrl: String)
}
