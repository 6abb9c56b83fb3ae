package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// DTO темы картографии
@Serializable
data class CartographyTopicDto(
    val id: Long,
    val name: String,
    @SerialName("category_id") val categoryId: Int,
    @SerialName("topic_image") val topicImage: String? = null,
)
