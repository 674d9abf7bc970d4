/*
 * Suspend function value that ignores its string argument and always returns zero.
 */
package app.pelmetia.mobile.account

internal val countUnsyncedLocalSessions: suspend (String) -> Int = { 0 }
