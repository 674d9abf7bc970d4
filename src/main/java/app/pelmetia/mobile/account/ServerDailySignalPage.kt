package app.pelmetia.mobile.account

/**
 * Pairs a list of signals with its boundary, and self-reports default to an empty list when
 * omitted.
 */
data class ServerDailySignalPage(
    val records: List<ServerDailySignal>,
    val boundary: ServerDailySignalBoundary,
    val selfReports: List<ServerMoodReport> = emptyList(),
)
