/*
 * Round-trips a PendingProviderAuthorization through a JSONObject. save writes every field under
 * one preferences key, and load reads the fields back, turning JSON null or blank strings into
 * null. save replaces any earlier value and clear removes it, so load returns null before any save
 * or after clear.
 */
package app.pelmetia.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.pelmetia.mobile.account.PendingProviderAuthorization
import app.pelmetia.mobile.account.PendingProviderAuthorizationStore
import org.json.JSONObject

/**
 * Keeps the one pending provider authorization as JSON in encrypted app-private preferences; the
 * key stays in the Android Keystore. Preferences open on first use.
 */
class EncryptedPendingProviderAuthorizationStore(context: Context) : PendingProviderAuthorizationStore {
    private val appContext = context.applicationContext

    private val preferences: SharedPreferences by lazy {
        // The master key uses AES-256-GCM; key names are encrypted deterministically with AES-SIV
        // so lookups by name still work, and values use AES-256-GCM.
        EncryptedSharedPreferences.create(
            appContext,
            "pending-provider-authorization",
            MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun load(): PendingProviderAuthorization? {
        // Returns null when nothing is stored; a malformed string or a missing required field
        // makes JSONObject throw.
        val json = JSONObject(preferences.getString("pending", null) ?: return null)
        return PendingProviderAuthorization(
            sourceType = json.getString("sourceType"),
            initiatedAtEpochMs = json.getLong("initiatedAtEpochMs"),
            expiresAtEpochMs = json.getLong("expiresAtEpochMs"),
            sessionFingerprint = json.optStringOrNull("sessionFingerprint"),
            providerIdentifier = json.optStringOrNull("providerIdentifier"),
            sourceRowId = if (json.isNull("sourceRowId")) null else json.getInt("sourceRowId"),
            completionNonce = json.optStringOrNull("completionNonce"),
        )
    }

    override fun save(value: PendingProviderAuthorization) {
        // A null field drops its key from the JSON, and load reads a missing key as null through
        // isNull.
        val json = JSONObject()
            .put("sourceType", value.sourceType)
            .put("initiatedAtEpochMs", value.initiatedAtEpochMs)
            .put("expiresAtEpochMs", value.expiresAtEpochMs)
            .put("sessionFingerprint", value.sessionFingerprint)
            .put("providerIdentifier", value.providerIdentifier)
            .put("sourceRowId", value.sourceRowId)
            .put("completionNonce", value.completionNonce)
        preferences.edit { putString("pending", json.toString()) }
    }

    override fun clear() {
        preferences.edit { remove("pending") }
    }
}

/**
 * Treats a missing key, JSON null or a blank string as null, so an empty providerIdentifier that
 * was saved loads back as null.
 */
private fun org.json.JSONObject.optStringOrNull(name: String): String? =
    takeUnless { isNull(name) }?.optString(name)?.takeIf { it.isNotBlank() }
