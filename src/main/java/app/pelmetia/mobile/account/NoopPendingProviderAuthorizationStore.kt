/*
 * Keeps nothing: load always returns null, while save and clear do nothing.
 */
package app.pelmetia.mobile.account

object NoopPendingProviderAuthorizationStore : PendingProviderAuthorizationStore {
    override fun load(): PendingProviderAuthorization? = null
    override fun save(value: PendingProviderAuthorization) = Unit
    override fun clear() = Unit
}
