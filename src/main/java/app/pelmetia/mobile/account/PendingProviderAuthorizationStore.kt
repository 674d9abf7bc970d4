/*
 * Declares load, save and clear for one pending provider authorization.
 */
package app.pelmetia.mobile.account

interface PendingProviderAuthorizationStore {
    fun load(): PendingProviderAuthorization?
    fun save(value: PendingProviderAuthorization)
    fun clear()
}
