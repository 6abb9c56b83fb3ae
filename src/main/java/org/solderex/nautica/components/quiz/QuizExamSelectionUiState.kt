/*
 * Holds the exam selection screen's state as one immutable value: available topics, loading flags,
 * image resource ids keyed by topic and question, per-category practice stats, and fields
 * describing a pending navigation.
 */
package org.solderex.nautica.components.quiz

import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.QuizTopic

/**
 * Every field has a default, so QuizExamSelectionUiState() is an empty, idle state; changes go
 * through copy(), leaving the navigation fields null until set.
 */
data class QuizExamSelectionUiState(
    val availableTopics: List<QuizTopic> = emptyList(),
    val isLoading: Boolean = false,
    val noMoreQuestions: Boolean = false,
    val topicImageResIds: Map<Long, Int> = emptyMap(),
    val questionImageResIds: Map<Int, Int> = emptyMap(),
    val examStats: Map<Category, PracticeStats> = emptyMap(),

    // Navigation event fields
    val questionsForNavigation: List<QuizQuestion>? = null,
    val modeForNavigation: PracticeMode? = null,
    val categoryForNavigation: Category? = null,
    val topicForNavigation: QuizTopic? = null,
    val totalExamDurationMillis: Long = 0L,
    val shouldNavigateBack: Boolean = false // General flag to trigger navigation
)
