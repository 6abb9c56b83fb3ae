/*
 * Holds one graded cartography answer: correctness, critical-failure flag, per-check errors left
 * null when unmeasured, and feedback text.
 */
package org.solderex.nautica.components.quiz.cartography

data class CartographyValidationReport(
    val questionId: Int,
    val isCorrect: Boolean,
    val isCriticalError: Boolean,
    val latErrorNm: Double? = null,
    val lonErrorNm: Double? = null,
    val pvErrorDeg: Int? = null,
    val fuelErrorPercent: Double? = null,
    val feedbackMessage: String
)
