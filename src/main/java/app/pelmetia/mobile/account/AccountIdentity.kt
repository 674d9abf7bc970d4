/*
 * Holds one account's id, provider, optional email, label and creation time.
 */
package app.pelmetia.mobile.account

data class AccountIdentity(
    val id: Int,
    val provider: String,
    val email: String?,
    val accountLabel: String,
    val createdAt: String,
)
