package app.pelmetia.mobile.health

import java.time.Instant

// Provider that always yields no date.
private object NullProvider : () -> Instant? {
    /**
     * Matches the Instant? result the earliest-date lookups give when nothing exists.
     */
    override fun invoke(): Instant? = null
}
