/*
 * Lists four mood-state contrasts, each against euthymic, and pairs each with the lowercase string
 * held in wireValue.
 */
package app.pelmetia.mobile.insights

enum class MoodAssociationContrast(val wireValue: String) {
    ELEVATED_VS_EUTHYMIC("elevated_vs_euthymic"),
    DEPRESSED_VS_EUTHYMIC("depressed_vs_euthymic"),
    MIXED_VS_EUTHYMIC("mixed_vs_euthymic"),
    PSYCHOSIS_VS_EUTHYMIC("psychosis_vs_euthymic"),
}
