package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, question_text, topic_id, topic_name and category_id have no default, so decoding fails if
 * one is missing; other keys fall back to null or an empty answer list.
 */
@Serializable
data class QuizQuestionDto(

    // Идентификатор вопроса
    val id: Int,

    // Текст вопроса
    @SerialName("question_text")
    val questionText: String,

    // Имя картинки вопроса, может отсутствовать
    @SerialName("image_name")
    val imageName: String? = null,

    // Идентификатор темы
    @SerialName("topic_id")
    val topicId: Long,

    // Название темы
    @SerialName("topic_name")
    val topicName: String,

    // Имя картинки темы (опционально)
    @SerialName("topic_image")
    val topicImage: String? = null,

    // Категория
    @SerialName("category_id")
    val categoryId: Int,

    // Список ответов, разбирается через LenientAnswerListSerializer
    @Serializable(with = LenientAnswerListSerializer::class)
    val answers: List<AnswerDto> = emptyList(),

    // Пояснение к вопросу (опционально)
    val explanation: String? = null,
)
