/*
 * Wraps an optional list of cartography sub-questions, left null when absent.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

@Serializable
data class CartographyAnswerContainerDto(
    val quesiti: List<CartographySubQuestionDto>? = null
)
