/*
 * Lists the two self-report source kinds, MANUAL and KEYWORD.
 */
package app.pelmetia.mobile.insights

enum class SelfReportSource {
    MANUAL,
    KEYWORD,
}
