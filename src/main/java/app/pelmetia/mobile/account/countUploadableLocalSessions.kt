/*
 * Suspend function value with no parameters that always returns zero.
 */
package app.pelmetia.mobile.account

internal val countUploadableLocalSessions: suspend () -> Int = { 0 }
