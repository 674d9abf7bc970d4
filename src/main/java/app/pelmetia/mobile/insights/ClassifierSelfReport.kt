/*
 * A reported state with confidence, its source, and optional notes and keyword.
 */
package app.pelmetia.mobile.insights

data class ClassifierSelfReport(
    val state: BipolarState,
    val confidence: Int,
    val notes: String? = null,
    val source: SelfReportSource,
    val keyword: String? = null
)
