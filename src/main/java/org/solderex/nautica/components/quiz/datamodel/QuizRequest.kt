/*
 * Serializable request naming a controller, action and category, plus question ids to exclude.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class QuizRequest(
    val controller: String,
    val action: String,
    val category: String,
    val excludedIds: List<Int>,
    )
