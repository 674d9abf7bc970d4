/*
 * Provides sign-in helpers. Extensions on PendingProviderAuthorization check expiry, attach a
 * completion nonce, match a session token and find the connected source a pending authorization
 * became. normalizeMastodonAuthority turns user input into a canonical HTTPS origin, or throws
 * IllegalArgumentException with a message fit for display.
 */
package app.pelmetia.mobile.account

import java.net.IDN
import java.net.URI

/**
 * Expiry is inclusive, so a timestamp equal to expiresAtEpochMs already counts as expired.
 */
fun PendingProviderAuthorization.isExpired(nowEpochMs: Long): Boolean =
    expiresAtEpochMs <= nowEpochMs

fun PendingProviderAuthorization.withCompletionNonce(nonce: String): PendingProviderAuthorization =
    copy(completionNonce = nonce)

fun PendingProviderAuthorization.matchesSession(token: String): Boolean =
    sessionFingerprint == providerAuthorizationSessionFingerprint(token)

/**
 * Only connected sources of the same type are considered. A stored row id decides alone, so if
 * that row is missing the result is null with no fallback. Otherwise an identifier is compared
 * with each display name and source id. With neither, the first connected source of that type is
 * returned.
 */
fun PendingProviderAuthorization.reconcilesWith(sources: List<ConnectedSource>): ConnectedSource? {
    val connectedOfType = sources.filter { it.sourceType == sourceType && it.status == "connected" }
    sourceRowId?.let { rowId -> return connectedOfType.firstOrNull { it.id == rowId } }
    providerIdentifier?.let { identifier ->
        val normalized = identifier.normalizeProviderIdentifier()
        return connectedOfType.firstOrNull { source ->
            listOfNotNull(source.displayName, source.sourceId).any {
                it.normalizeProviderIdentifier() == normalized
            }
        }
    }
    return connectedOfType.firstOrNull()
}

private fun String.normalizeProviderIdentifier(): String =
    trim().removePrefix("https://").removePrefix("http://").lowercase()

fun normalizeMastodonAuthority(input: String): String {
    val raw = input.trim()
    require(raw.isNotEmpty()) { "Enter your Mastodon server before connecting." }
    require(!raw.startsWith("http://", ignoreCase = true)) { "Mastodon connections require an HTTPS server." }
    val withScheme = if ("://" in raw) raw else "https://$raw"
    // A parse failure is rethrown as the same exception type that require throws, so callers catch
    // one type for every rejection.
    val uri = runCatching { URI(withScheme) }.getOrElse {
        throw IllegalArgumentException("Enter a valid Mastodon server, such as mastodon.social.")
    }
    require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
        "Enter a valid HTTPS Mastodon server."
    }
    require(
        uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null,
    ) { "Enter only the Mastodon server, without an account, query, or fragment." }
    require(uri.path.isNullOrEmpty() || uri.path == "/") { "Enter only the Mastodon server, without a path." }

    val host = IDN.toASCII(uri.host.lowercase())
    require(host.isNotBlank() && '.' in host) { "Enter a valid Mastodon server domain." }
    // An explicit port such as 8443 is kept as ":8443"; -1 means no port, so no suffix is added.
    val port = uri.port.takeIf { it != -1 }?.let { ":$it" }.orEmpty()
    return "https://$host$port"
}

const val HEALTH_CONNECT_SOURCE_TYPE = "health_connect"
const val ANDROID_PLATFORM = "android"
/**
 * 10 × 60 × 1,000 = 600,000 ms, ten minutes.
 */
const val PROVIDER_AUTHORIZATION_TTL_MS = 10 * 60 * 1_000L

/**
 * For example, device id "ABC" gives "health_connect:android:abc".
 */
fun healthConnectSourceInstanceKey(deviceId: String): String =
    "$HEALTH_CONNECT_SOURCE_TYPE:$ANDROID_PLATFORM:${deviceId.lowercase()}"
