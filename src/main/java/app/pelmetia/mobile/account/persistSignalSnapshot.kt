/*
 * Has the same shape as applyServerSignalPage and ignores all four arguments.
 */
package app.pelmetia.mobile.account

internal val persistSignalSnapshot: suspend (
    String,
    ServerSignalSyncProgress,
    List<ServerDailySignal>,
    List<ServerMoodReport>,
) -> Unit = { _, _, _, _ -> }
