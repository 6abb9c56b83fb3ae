/*
 * One answer as the server sends it; a missing is_correct reads as false.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnswerDto(
    val text: String,
    @SerialName("is_correct") val isCorrect: Boolean = false
)
