/*
 * Validates two kinds of URI with java.net.URI: the app's own callback, from which it returns the
 * single query value, and outbound provider start URLs, which it only accepts or rejects. Both
 * reject extra URI parts, demand exactly one query entry under a fixed key, URL-decode that
 * entry's value and match it against the shared completionNoncePattern. A separate helper hashes a
 * token with SHA-256.
 */
package app.pelmetia.mobile.account

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Hashes the token's UTF-8 bytes with SHA-256 and joins the per-byte strings with no separator.
 */
fun providerAuthorizationSessionFingerprint(token: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "".format(it) }

/**
 * Extracts only the opaque authorization completion token from the app-owned callback.
 */
fun parseProviderAuthorizationCallback(rawUri: String?): String? {
    if (rawUri.isNullOrBlank()) return null
    // The URI constructor throws on malformed input, and runCatching turns that into a null
    // result.
    val uri = runCatching { URI(rawUri) }.getOrNull() ?: return null
    // Scheme, host and path are compared case-sensitively here, and a port of -1 means no port was
    // written.
    if (
        uri.scheme != AUTHORIZATION_SCHEME || uri.host != AUTHORIZATION_HOST ||
        uri.path != AUTHORIZATION_PATH || uri.port != -1 || uri.userInfo != null ||
        uri.fragment != null
    ) return null
    // A missing query becomes an empty list, which the size check then rejects.
    val entries = uri.rawQuery?.split(*charArrayOf()).orEmpty()
    if (entries.size != 1) return null
    val pair = entries.single().split(*charArrayOf(), limit = 2)
    if (pair.size != 2 || pair[0] != "authorization") return null
    // Bad percent escapes make decode throw, which yields null instead.
    val nonce = runCatching { URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name()) }.getOrNull() ?: return null
    return nonce.takeIf { completionNoncePattern.matches(it) }
}

/** Accepts only HTTPS URLs on trusted hosts that point at the native authorization start path with one attempt value. */
fun isAllowedProviderAuthorizationUrl(rawUrl: String?): Boolean {
    if (rawUrl.isNullOrBlank()) return false
    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
    // Scheme and host are lowercased first, so case differences still pass this check.
    if (uri.scheme?.lowercase() != "https" || uri.host?.lowercase() !in trustedAuthorizationHosts) return false
    if (uri.port !in setOf(-1, 443) || uri.userInfo != null || uri.fragment != null) return false
    // rawPath is compared undecoded, so a percent-encoded form of the path does not match.
    if (uri.rawPath != NATIVE_AUTHORIZATION_PATH) return false
    val entries = uri.rawQuery?.split(*charArrayOf()).orEmpty()
    if (entries.size != 1) return false
    val pair = entries.single().split(*charArrayOf(), limit = 2)
    if (pair.size != 2 || pair[0] != "attempt") return false
    val nonce = runCatching { URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name()) }.getOrNull() ?: return false
    return completionNoncePattern.matches(nonce)
}

private const val AUTHORIZATION_SCHEME = "pelmetia"
private const val AUTHORIZATION_HOST = "oauth"
private const val AUTHORIZATION_PATH = "/complete"
private const val NATIVE_AUTHORIZATION_PATH = "/bipolar/dashboard/api/connectors/native/start"

private val trustedAuthorizationHosts = setOf("app-host.example", "alt-host.example")

private val completionNoncePattern =
    Regex("")
