/*
 * Holds one cartography quiz question decoded from JSON, mapping snake_case keys to properties;
 * the image, explanation, topic image and answer may be absent and then default to null.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer is decoded with CartographyAnswerSerializer instead of its type's default serializer.
 */
@Serializable
data class CartographyQuestionDto(
	val id: Int,
	@SerialName("question_text") val questionText: String,
	@SerialName("image_name") val imageName: String? = null,
	val explanation: String? = null,
	@SerialName("topic_id") val topicId: Long,
	@SerialName("topic_image") val topicImage: String? = null,
	@SerialName("topic_name") val topicName: String,
	@SerialName("category_id") val categoryId: Int,
	@Serializable(with = CartographyAnswerSerializer::class) val answer: CartographyAnswerContainerDto? = null
)
