package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

/**
 * Stato dell'utente per un quesito di Carteggio.
 * Contiene tutti gli input possibili per un quesito di Carteggio.
 */
@Serializable
data class CartographyUserAnswer(
    val questionId: Int,
    
    val selectedOptionIndex: Int? = null,
    
    val latitudeInput: CoordinateInput? = null,
    val longitudeInput: CoordinateInput? = null,
    
    val trueHeadingPv: Int? = null,
    
    val fuelLiters: Double? = null,
    
    val customNumericValue: Double? = null,
    
    val subQuestionAnswers: Map<Int, SubQuestionAnswer> = emptyMap(),
)
