/*
 * Suspend function value that returns zero for any string argument.
 */
package app.pelmetia.mobile.account

internal val loadCursor: suspend (String) -> Int = { 0 }
