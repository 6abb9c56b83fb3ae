/*
 * Serializable record of how many questions exist for one topic within its category.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class QuestionCountPerTopicDto(
    val categoryId: Int,
    val topicId: Int,
    val categoryName: String,
    val topicName: String,
    val total: Int
)
