package app.pelmetia.mobile.data

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONObject

/**
 * Stable, non-secret scope for account-owned outbox rows: a SHA-256 hex digest
 * of the token's namespaced openId claim, so the raw id is not stored.
 */
internal fun accountScopeForToken(token: String?): String? {
    if (token.isNullOrBlank()) return null
    // A token with no second segment, bad Base64, bad JSON or no openId yields null instead of
    // throwing.
    val openId = runCatching {
        val payload = token.split('.').getOrNull(1) ?: error("missing JWT payload")
        val json = String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        JSONObject(json).getString("openId")
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
    // The "openid:" prefix namespaces the hash. The output is 64 lowercase hex characters.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest("openid:$openId".toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}

/**
 * An "|unassigned" suffix is replaced rather than stacked, so "a|unassigned" becomes "a|<scope>".
 */
internal fun pendingIdForAccount(id: String, accountScope: String): String =
    if (id.endsWith("|unassigned")) {
        "${id.removeSuffix("|unassigned")}|$accountScope"
    } else {
        "$id|$accountScope"
    }
