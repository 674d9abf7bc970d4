package app.pelmetia.mobile.account

/** A provider authorization URL and the time it expires. */
data class ProviderAuthorizationStart(val authorizationUrl: String, val expiresAt: String)
