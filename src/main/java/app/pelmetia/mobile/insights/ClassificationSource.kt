/*
 * Names how a classification was made, each with its lowercase wire value.
 */
package app.pelmetia.mobile.insights

enum class ClassificationSource(val wireValue: String) {
    MANUAL("manual"),
    KEYWORD("keyword"),
    ALGORITHMIC("algorithmic")
}
