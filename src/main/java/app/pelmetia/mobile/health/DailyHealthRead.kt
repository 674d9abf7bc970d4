package app.pelmetia.mobile.health

import app.pelmetia.mobile.data.HealthDailyEntity

/**
 * Read rows and the data types read successfully, plus any read failures.
 */
private data class DailyHealthRead(
    val rows: List<HealthDailyEntity>,
    val successfulDataTypes: Set<String>,
    val failures: List<HealthReadFailure>,
)
