/*
 * Serializable record of one quiz question: its text, answer options, answer type, optional image
 * and explanation, topic details, and any cartography sub-questions.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable
import org.solderex.nautica.components.quiz.cartography.CartographySubQuestionDto

/**
 * Properties with defaults (correctAnswerId -1, no image, no topic image, no sub-questions) may be
 * left out of encoded input.
 */
@Serializable
data class QuizQuestion(
    val id: Int,
    val questionText: String,
    val answersListOptions: List<AnswerOption>,
    val correctAnswerId: Int = -1,
    val imageName: String? = null,
    val answerType: AnswerType,
    val explanation: String?,
    val topicId: Long,
    val topicName: String,
    val topicImage: String? = null,
    val subQuestions: List<CartographySubQuestionDto> = emptyList()
)
