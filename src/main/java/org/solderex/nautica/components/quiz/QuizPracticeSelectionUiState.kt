package org.solderex.nautica.components.quiz

import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.QuizTopic

/**
 * Represents the complete UI state for the quiz practice selection screen.
 *
 * It holds all necessary data to render the screen, including topics, statistics, and navigation flags.
 *
 * @param availableTopics A list of quiz topics available for practice.
 * @param isLoading A flag to indicate if data is currently being loaded.
 * @param noMoreQuestions A flag to indicate if there are no more questions to practice.
 * @param aggregatedByCategory Aggregated statistics grouped by category.
 * @param aggregatedByTopic Aggregated statistics grouped by topic.
 * @param topicImageResIds A map of topic ID to image resource ID.
 * @param questionImageResIds A map of question ID to image resource ID.
 * @param randomStats Practice statistics for random questions, mapped by category.
 * @param randomStatsError Error statistics for random questions, mapped by category.
 * @param byTopicStats Practice statistics for questions by topic, mapped by topic ID.
 * @param byTopicStatsError Error statistics for questions by topic, mapped by topic ID.
 * @param questionsForNavigation A list of questions to navigate to for the current practice session.
 * @param modeForNavigation The practice mode to use when navigating to the quiz.
 * @param categoryForNavigation The category for the upcoming practice session.
 * @param topicForNavigation The topic for the upcoming practice session.
 * @param shouldNavigateBack A flag to trigger navigation back.
 * @param logoutSignaled A flag to signal a logout action.
 * @param onlyErrors A flag to restrict the screen to errors.
 * @param navigateToQuiz A flag to navigate to the quiz screen.
 */
data class QuizPracticeSelectionUiState(
    val availableTopics: List<QuizTopic> = emptyList(),
    val isLoading: Boolean = false,
    val noMoreQuestions: Boolean = false,
    val aggregatedByCategory: Map<Int, Int>? = emptyMap(),
    val aggregatedByTopic: Map<Int, Int> = emptyMap(),
    val topicImageResIds: Map<Long, Int> = emptyMap(),
    val questionImageResIds: Map<Int, Int> = emptyMap(),
    val randomStats: Map<Category, PracticeStats> = emptyMap(),
    val randomStatsError: Map<Category, PracticeStats> = emptyMap(),
    val byTopicStats: Map<Long, PracticeStats> = emptyMap(),
    val byTopicStatsError: Map<Long, PracticeStats> = emptyMap(),
    val questionsForNavigation: List<QuizQuestion>? = null,
    val modeForNavigation: PracticeMode? = null,
    val categoryForNavigation: Category? = null,
    val topicForNavigation: QuizTopic? = null,
    val shouldNavigateBack: Boolean = false,
    val logoutSignaled: Boolean = false,
    val onlyErrors: Boolean = false,
    val navigateToQuiz: Boolean = false
)
