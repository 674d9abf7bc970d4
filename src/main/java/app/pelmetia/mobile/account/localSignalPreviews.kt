/*
 * Suspend function value that returns an empty preview list for any string.
 */
package app.pelmetia.mobile.account

internal val localSignalPreviews: suspend (String) -> List<LocalHistoryPreview> = { emptyList() }
