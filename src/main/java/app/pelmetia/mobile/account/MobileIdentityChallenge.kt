/*
 * Holds a challenge's two nonces and its expiry, all as strings.
 */
package app.pelmetia.mobile.account

data class MobileIdentityChallenge(
    val challengeNonce: String,
    val providerNonce: String,
    val expiresAt: String,
)
