/*
 * Suspend function value that returns false for any string argument.
 */
package app.pelmetia.mobile.account

internal val sessionHasSignal: suspend (String) -> Boolean = { false }
