/*
 * Function value that returns the current system time in epoch milliseconds.
 */
package app.pelmetia.mobile.account

internal val nowEpochMs: () -> Long = { System.currentTimeMillis() }
