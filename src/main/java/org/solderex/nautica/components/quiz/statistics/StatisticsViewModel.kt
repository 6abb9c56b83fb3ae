/*
 * Builds the statistics screen state for the logged-in user by reading saved answers and exam
 * results from two StoreStatisticsRepository instances, under keys that KeyGenerator makes from
 * the session user id, and folding them into one StatisticsUiState exposed as a StateFlow.
 * refreshStatistics decides between reloading and wiping the state. updateUserProgress does the
 * reading and aggregation, and calculateExamCategoryStats summarises each exam list. The reset
 * methods clear stored data under the same keys the loader reads and then trigger a reload, so key
 * construction must stay identical in both places.
 */
package org.solderex.nautica.components.quiz.statistics

import android.util.Log
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.solderex.nautica.InitialAppData
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.QuizType
import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository
import org.solderex.nautica.utils.KeyGenerator
import org.solderex.nautica.utils.StatFilter

/**
 * The two repositories share a type and are told apart only by position: per-question answers are
 * read from the first, exam histories from the second.
 */
class StatisticsViewModel(
    private val seenQuestionsRepository: StoreStatisticsRepository,
    private val examResultRepository: StoreStatisticsRepository,
    private val quizService: QuizService,
    private val initialAppStructure: InitialAppData
) : ViewModel() {

    private val TAG = "StatsViewModel"

    /**
     * Every method changes this state through update and copy, so any field a call does not name
     * keeps its previous value.
     */
    private val _uiState = MutableStateFlow(StatisticsUiState())
    val uiState = _uiState.asStateFlow()

    init {
        Log.d(TAG, "StatisticsViewModel init called. Received Initial App Structure: $initialAppStructure")

        // On creation the state is marked as auth-checked but logged out, so no statistics are
        // loaded until refreshStatistics is called with true.
        viewModelScope.launch {
            _uiState.update {
                it.copy(authStateChecked = true, isUserLoggedIn = false)
            }
        }
    }

    fun clearUserStatistics() {
        Log.d(TAG, "Clearing user statistics due to logout.")
        // Replaces the whole state with a fresh StatisticsUiState instead of copying it, so every
        // loaded statistic and history list is dropped, not just the flags.
        _uiState.update {
            StatisticsUiState(
                isLoading = false,
                authStateChecked = true,
                isUserLoggedIn = false,
                errorMessage = null
            )
        }
    }


    /**
     * Entry point for the screen: true starts a reload through updateUserProgress, and false wipes
     * the state. This coroutine only picks the branch, because updateUserProgress launches its own
     * coroutine.
     */
    fun refreshStatistics(isUserCurrentlyLoggedIn: Boolean) {
        viewModelScope.launch {
            if (isUserCurrentlyLoggedIn) {

                updateUserProgress()
            } else {
                Log.w(TAG, "Refresh attempt while logged out. Clearing stats instead.")

                clearUserStatistics()
            }
        }
    }

    private fun updateUserProgress() {
        viewModelScope.launch {
            Log.d(TAG, "updateUserProgress started.")
            // Sets loading and logged-in before reading, and clears any earlier error so a stale
            // message does not survive a retry.
            _uiState.update { it.copy(isLoading = true, isUserLoggedIn = true, errorMessage = null) }
            try {

                // The values of each result map are counted as correct or incorrect flags below.
                // The user id may be null here and is passed to KeyGenerator unchanged.
                val baseRandomResults = seenQuestionsRepository.getAnsweredResults(KeyGenerator.getRandomBaseKey(SessionManager.loginResponse.value?.user?.id))
                val velaRandomResults = seenQuestionsRepository.getAnsweredResults(KeyGenerator.getRandomVelaKey(SessionManager.loginResponse.value?.user?.id))
                // The Random(0, 0) arguments only serve to build the key. resetStatisticsFor
                // builds the same key with the same arguments, and the two must stay in step.
                val limitedRandomResults = seenQuestionsRepository.getAnsweredResults(KeyGenerator.getStorageKey(
                    mode = PracticeMode.Random(0, 0), category = ChartType.LIMITED, userId = SessionManager.loginResponse.value?.user?.id))
                val unlimitedRandomResults = seenQuestionsRepository.getAnsweredResults(KeyGenerator.getStorageKey(
                    mode = PracticeMode.Random(0, 0), category = ChartType.UNLIMITED, userId = SessionManager.loginResponse.value?.user?.id))

                // Maps topic id to its answered results. It leaves out topics whose name has no
                // match in quizService and topics with no stored answers.
                val statsByTopic = initialAppStructure.totalQuestionsByTopic.keys.mapNotNull { topicName ->
                    val topicId = quizService.getAllTopics().find { it.name == topicName }?.id
                    if (topicId == null) null else {
                        val topicKey = KeyGenerator.getByTopic(SessionManager.loginResponse.value?.user?.id, topicId)
                        val topicResults = seenQuestionsRepository.getAnsweredResults(topicKey)
                        if (topicResults.isNotEmpty()) {
                            topicId to topicResults
                        } else {
                            null
                        }
                    }
                }.toMap()

                // The arguments are the answered count, the category's total questions, the
                // correct count, and the rest as incorrect. For example, 10 answered with 7 true
                // values gives (10, total, 7, 3).
                val baseRandomStats = Statistics(baseRandomResults.size, initialAppStructure.baseTotalQuestions, baseRandomResults.count { it.value }, baseRandomResults.size - baseRandomResults.count { it.value })
                val velaRandomStats = Statistics(velaRandomResults.size, initialAppStructure.sailTotalQuestions, velaRandomResults.count { it.value }, velaRandomResults.size - velaRandomResults.count { it.value })
                val limitedRandomStats = Statistics(limitedRandomResults.size, initialAppStructure.limitedTotalQuestions, limitedRandomResults.count { it.value }, limitedRandomResults.size - limitedRandomResults.count { it.value })
                val unlimitedRandomStats = Statistics(unlimitedRandomResults.size, initialAppStructure.unlimitedTotalQuestions, unlimitedRandomResults.count { it.value }, unlimitedRandomResults.size - unlimitedRandomResults.count { it.value })

                // Unlike statsByTopic, this keeps every topic from totalQuestionsByTopic, keyed by
                // name. A topic with no results falls back to an empty map and gets zero counts
                // against its total.
                val statsByTopicFinal = initialAppStructure.totalQuestionsByTopic.map { (topicName, totalQuestions) ->
                    val topicId = quizService.getAllTopics().find { it.name == topicName }?.id
                    val topicResults = topicId?.let { statsByTopic[it] } ?: emptyMap()
                    topicName to Statistics(topicResults.size, totalQuestions, topicResults.count { it.value }, topicResults.size - topicResults.count { it.value })
                }.toMap()

                val currentUserId = SessionManager.loginResponse.value?.user?.id

                val baseExamResults = examResultRepository.getExamResults(KeyGenerator.getExamBaseKey(currentUserId))
                val velaExamResults = examResultRepository.getExamResults(KeyGenerator.getExamVelaKey(currentUserId))
                // These exam keys match the ones resetStatisticsFor builds for EXAM_MODE,
                // including the Exam constructor arguments.
                val limitedExamResults = examResultRepository.getExamResults(KeyGenerator.getStorageKey(mode = PracticeMode.Exam(ChartType.LIMITED, 0L, 0), category = ChartType.LIMITED, userId = currentUserId))
                val unlimitedExamResults = examResultRepository.getExamResults(KeyGenerator.getStorageKey(mode = PracticeMode.Exam(ChartType.UNLIMITED, 0L, 0), category = ChartType.UNLIMITED, userId = currentUserId))

                // Only the base category asks for the per-topic error ranking, so the other
                // categories leave topicsWithMostErrors null.
                val baseExamStats = calculateExamCategoryStats(baseExamResults, true)
                val velaExamStats = calculateExamCategoryStats(velaExamResults)
                val limitedExamStats = calculateExamCategoryStats(limitedExamResults)
                val unlimitedExamStats = calculateExamCategoryStats(unlimitedExamResults)


                // All categories are written in one update, so observers never see a partly
                // refreshed state.
                _uiState.update {
                    Log.d(TAG, "Updating UI State with new data. isLoading=false.")
                    it.copy(
                        isLoading = false,
                        randomModeBaseStats = baseRandomStats,
                        randomVelaStats = velaRandomStats,
                        randomLimitedStats = limitedRandomStats,
                        randomUnlimitedStats = unlimitedRandomStats,
                        byTopicStats = statsByTopicFinal,
                        baseExamStats = baseExamStats,
                        velaExamStats = velaExamStats,
                        limitedExamStats = limitedExamStats,
                        unlimitedExamStats = unlimitedExamStats,
                        examBaseHistoryResults = baseExamResults,
                        examVelaHistoryResults = velaExamResults,
                        examLimitedHistoryResults = limitedExamResults,
                        examUnlimitedHistoryResults = unlimitedExamResults,
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update user progress: ${e.message}", e)

                // On failure only the loading flag and the error message change, and the
                // statistics shown before stay in the state.
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = "Errore durante il caricamento dei dati: ${e.message}")
                }
            }
            Log.d(TAG, "updateUserProgress completed.")
        }
    }

    /**
     * Summarises one category's exam sessions. Empty input returns the default ExamCategoryStats
     * before the average is taken, which avoids dividing by a zero attempt count.
     */
    private fun calculateExamCategoryStats(
        results: List<ExamResult>,
        calculateTopicsToReview: Boolean = false
    ): ExamCategoryStats {
        if (results.isEmpty()) return ExamCategoryStats()

        val passedResults = results.filter { it.passed }
        val failedResults = results.filter { !it.passed }

        val totalAttempts = results.size
        val passedCount = passedResults.size
        val failedCount = failedResults.size
        // A plain mean of per-session percentages, not weighted by exam length: scores of 80 and
        // 60 give 70.
        val averageScore = (results.sumOf { it.scorePercentage.toDouble() } / totalAttempts).toFloat()

        val totalIncorrect = results.sumOf { it.finalIncorrectCount }
        val totalQuestions = results.sumOf { it.totalQuestions }
        // Weighted over all questions together: 3 wrong of 30 plus 3 wrong of 30 gives 6 / 60 =
        // 10%. A zero question total yields 0 instead of dividing.
        val averageError = if (totalQuestions > 0) (totalIncorrect.toFloat() / totalQuestions) * 100f else 0f

        val passedIncorrectCounts = passedResults.map { it.finalIncorrectCount }
        // Null when no session passed. The failed-side minimum and maximum below are likewise null
        // when no session failed.
        val minErrorsPass = passedIncorrectCounts.minOrNull()
        val maxErrorsPass = passedIncorrectCounts.maxOrNull()

        val failedIncorrectCounts = failedResults.map { it.finalIncorrectCount }
        val minErrorsFail = failedIncorrectCounts.minOrNull()
        val maxErrorsFail = failedIncorrectCounts.maxOrNull()

        val maxCorrectPass = passedResults.maxOfOrNull { it.correctCount }
        val minIncorrectFail = failedResults.minOfOrNull { it.finalIncorrectCount }

        var topicsToReview: List<TopicErrorCount>? = null
        if (calculateTopicsToReview) {
            // Collects the topic of every wrong answer across all sessions and skips answers that
            // carry no topic.
            val allIncorrectTopics = results.flatMap { it.questionsDetail }
                .filter { !it.isCorrect && it.topic != null }
                .map { it.topic!! }

            if (allIncorrectTopics.isNotEmpty()) {
                val errorCount = allIncorrectTopics.groupingBy { it }.eachCount()
                // Sorted by error count, highest first. topicsToReview stays null rather than
                // empty when no wrong answer has a topic.
                topicsToReview = errorCount.entries
                    .sortedByDescending { it.value }
                    .map { TopicErrorCount(it.key, it.value) }
            }
        }

        return ExamCategoryStats(
            totalSessions = totalAttempts,
            passedSessions = passedCount,
            failedSessions = failedCount,
            averageScorePercentage = averageScore,
            averageErrorsPercentage = averageError,
            minErrorsPassed = minErrorsPass,
            maxErrorsPassed = maxErrorsPass,
            minErrorsFailed = minErrorsFail,
            maxErrorsFailed = maxErrorsFail,
            topicsWithMostErrors = topicsToReview
        )
    }


    /**
     * Clears stored data for one mode and category, or for one topic by name, then reloads.
     * Nothing happens when no user is logged in, when quizType matches none of the four
     * categories, or when topicName is null or unknown.
     */
    fun resetStatisticsFor(mode: StatFilter, quizType: Category? = null, topicName: String? = null) {
        viewModelScope.launch {
            val currentUserId = SessionManager.loginResponse.value?.user?.id ?: return@launch
            val keyToClear = when (mode) {
                StatFilter.EXAM_MODE -> when (quizType) {
                    QuizType.BASE -> KeyGenerator.getExamBaseKey(currentUserId)
                    QuizType.SAILING -> KeyGenerator.getExamVelaKey(currentUserId)
                    // These keys must match the ones updateUserProgress reads exactly, or a reset
                    // would clear nothing that the screen shows.
                    ChartType.LIMITED -> KeyGenerator.getStorageKey(mode = PracticeMode.Exam(ChartType.LIMITED, 0L, 0), category = ChartType.LIMITED, userId = currentUserId)
                    ChartType.UNLIMITED -> KeyGenerator.getStorageKey(mode = PracticeMode.Exam(ChartType.UNLIMITED, 0L, 0), category = ChartType.UNLIMITED, userId = currentUserId)
                    else -> null
                }
                StatFilter.RANDOM_MODE -> when (quizType) {
                    QuizType.BASE -> KeyGenerator.getRandomBaseKey(currentUserId)
                    QuizType.SAILING -> KeyGenerator.getRandomVelaKey(currentUserId)
                    ChartType.LIMITED -> KeyGenerator.getStorageKey(mode = PracticeMode.Random(0, 0), category = ChartType.LIMITED, userId = currentUserId)
                    ChartType.UNLIMITED -> KeyGenerator.getStorageKey(mode = PracticeMode.Random(0, 0), category = ChartType.UNLIMITED, userId = currentUserId)
                    else -> null
                }
                StatFilter.BY_TOPIC -> topicName?.let { name ->
                    quizService.getAllTopics().find { it.name == name }?.let {
                        KeyGenerator.getByTopic(currentUserId, it.id)
                    }
                }
            }

            if (keyToClear != null) {
                Log.d(TAG, "Clearing statistics for key: $keyToClear")
                // Exam histories live in examResultRepository. Random-mode and topic answers both
                // live in seenQuestionsRepository.
                if (mode == StatFilter.EXAM_MODE) {

                    examResultRepository.clearResults(keyToClear)
                } else {

                    seenQuestionsRepository.clearResults(keyToClear)
                }
                // Reloads so the screen reflects the cleared data.
                updateUserProgress()
            }
        }
    }

    /**
     * Each resetStatisticsFor call launches its own coroutine and its own reload. This method
     * therefore starts one clear-and-reload per category and per topic, rather than clearing
     * everything before a single reload.
     */
    fun resetStatistics() {
        viewModelScope.launch {
            Log.d(TAG, "resetStatistics (global) called.")

            resetStatisticsFor(StatFilter.EXAM_MODE, QuizType.BASE)
            resetStatisticsFor(StatFilter.EXAM_MODE, QuizType.SAILING)
            resetStatisticsFor(StatFilter.EXAM_MODE, ChartType.LIMITED)
            resetStatisticsFor(StatFilter.EXAM_MODE, ChartType.UNLIMITED)
            resetStatisticsFor(StatFilter.RANDOM_MODE, QuizType.BASE)
            resetStatisticsFor(StatFilter.RANDOM_MODE, QuizType.SAILING)
            resetStatisticsFor(StatFilter.RANDOM_MODE, ChartType.LIMITED)
            resetStatisticsFor(StatFilter.RANDOM_MODE, ChartType.UNLIMITED)
            // Topics here come from quizService rather than from totalQuestionsByTopic, and each
            // one is cleared by name.
            quizService.getAllTopics().forEach { resetStatisticsFor(StatFilter.BY_TOPIC, topicName = it.name) }
        }
    }
}
