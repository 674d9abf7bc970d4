/*
 * Models the two outcomes of identity verification, each carrying its auth method.
 */
package app.pelmetia.mobile.account

sealed interface MobileIdentityVerification {
    /**
     * A signed-in session with the account label.
     */
    data class Session(
        val session: MobileSession,
        val accountLabel: String,
        val authMethod: String,
    ) : MobileIdentityVerification

    /**
     * An identity to link instead of a new session.
     */
    data class Link(
        val identity: AccountIdentity,
        val authMethod: String,
    ) : MobileIdentityVerification
}
