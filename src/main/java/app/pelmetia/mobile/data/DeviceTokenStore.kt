package app.pelmetia.mobile.data

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the session token in the app's private preferences, so it survives restarts until
 * clear() or sign-out.
 */
class DeviceTokenStore(context: Context) : SessionTokenStore {
    private val preferences = context.getSharedPreferences("session-token", Context.MODE_PRIVATE)

    override fun load(): String? = preferences.getString("token", null)

    override fun save(token: String) {
        preferences.edit { putString("token", token) }
    }

    override fun clear() {
        preferences.edit { remove("token") }
    }
}
