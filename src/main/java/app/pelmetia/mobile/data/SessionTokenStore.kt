/*
 * Declares saving, loading and clearing one session token string; load may return null.
 */
package app.pelmetia.mobile.data

interface SessionTokenStore {
    fun load(): String?
    fun save(token: String)
    fun clear()
}
