/*
 * An answer choice with a numeric id, serializable as JSON.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AnswerOption(
    val id: Int,
    val text: String
)
