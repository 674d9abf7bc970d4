/*
 * Pairs a deletion flag with the source instance key it concerns.
 */
package app.pelmetia.mobile.account

data class AggregateSourceEraseResult(
    val deleted: Boolean,
    val sourceInstanceKey: String
)
