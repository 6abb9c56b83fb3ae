/*
 * Serializable topic tied to a category id; both image fields are optional and default to null.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class QuizTopic (
    val id: Long,
    val name: String,
    val categoryId: Int,
    val imageUrl: String? = null,
    val topicImage: String? = null
)
