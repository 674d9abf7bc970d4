package app.pelmetia.mobile.health

import java.time.LocalDate

/**
 * Earliest date per group, possibly null, with read failures carried alongside.
 */
private data class BoundaryHealthRead(
    val earliestByGroup: Map<HealthDataGroup, LocalDate?>,
    val failures: List<HealthReadFailure>,
)
