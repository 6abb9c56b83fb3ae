/*
 * Serializable sub-question description that pairs an id and label with its SubQuestionType.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

@Serializable
data class SubQuestionDefinition(
    val id: Int,
    val label: String,
    val type: SubQuestionType
)
