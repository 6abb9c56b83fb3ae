/*
 * Serializable answer to one sub-question, keyed by subQuestionId; every value field is nullable
 * and defaults to null when omitted.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

@Serializable
data class SubQuestionAnswer(
    val subQuestionId: Int,
    val numericValue: Double? = null,
    val coordinateValue: CoordinateInput? = null,
    val coordinatePair: CoordinatePairInput? = null,
    val textValue: String? = null
)
