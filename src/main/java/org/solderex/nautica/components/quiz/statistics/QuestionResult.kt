/*
 * Holds the outcome of one quiz question: its options, the user's answer if any, and the correct
 * answer.
 */
package org.solderex.nautica.components.quiz.statistics

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when deserialized.
 */
@Serializable
data class QuestionResult(
    val id: Int,
    val questionText: String,
    val allOptions: List<String>,
    val userAnswer: String? = null,
    val correctAnswer: String,
    val isCorrect: Boolean,
    val timeToAnswerSeconds: Long? = null,
    val topic: String? = null
)
