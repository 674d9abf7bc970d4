/*
 * Suspend function value that takes two strings and does nothing.
 */
package app.pelmetia.mobile.account

internal val updateSyncState: suspend (String, String) -> Unit = { _, _ -> }
