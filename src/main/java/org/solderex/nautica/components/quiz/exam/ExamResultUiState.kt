/*
 * Holds the state an exam result screen shows: question and error counts, limits, pass flag and
 * per-topic errors.
 */
package org.solderex.nautica.components.quiz.exam

import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.QuizTopic

/**
 * Built with no arguments, it has isProcessing true, zero counts and no category or topics.
 */
data class ExamResultUiState(
    val isProcessing: Boolean = true,
    val examCategory: Category? = null,
    val totalQuestions: Int = 0,
    val wrongAnswers: Int = 0,
    val maxErrorsAllowed: Int = 0,
    val maxTimeMillis: Long = 0,
    val isPassed: Boolean = false,
    val errorsByTopic: List<TopicErrorData> = emptyList(),
    val allTopics: List<QuizTopic> = emptyList()
)
