/*
 * Suspend function value that returns null for any string argument.
 */
package app.pelmetia.mobile.account

internal val refreshSignalSyncProgress: suspend (String) -> Any? = { null }
