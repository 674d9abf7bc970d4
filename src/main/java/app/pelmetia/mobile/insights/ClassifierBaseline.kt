/*
 * Holds average sleep, post count and sentiment as one reference set.
 */
package app.pelmetia.mobile.insights

data class ClassifierBaseline(
    val avgSleep: Double,
    val avgPosts: Double,
    val avgSentiment: Double
)
