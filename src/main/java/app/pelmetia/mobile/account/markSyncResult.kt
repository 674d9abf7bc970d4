/*
 * Suspend function value that accepts a string and a flag and does nothing.
 */
package app.pelmetia.mobile.account

internal val markSyncResult: suspend (String, Boolean) -> Unit = { _, _ -> }
