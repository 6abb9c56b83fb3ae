/*
 * Holds one quiz topic decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties, with the "image_name" key filling imageUrl; both image fields become null when
 * absent.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuizTopicDto(
    val id: Long,
    val name: String,
    @SerialName("category_id") val categoryId: Int,
    @SerialName("image_name") val imageUrl: String? = null,
    @SerialName("topic_image") val topicImage: String? = null
)
