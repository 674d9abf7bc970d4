/*
 * Carries a session token with its device, platform and expiry strings.
 */
package app.pelmetia.mobile.account

data class MobileSession(
    val token: String,
    val deviceId: String,
    val platform: String,
    val expiresAt: String,
)
