package org.solderex.nautica.components.quiz

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.QuizTopic
import org.solderex.nautica.components.quiz.datamodel.QuizType
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository
import org.solderex.nautica.utils.ExamConstants
import org.solderex.nautica.utils.KeyGenerator
import org.solderex.nautica.utils.drawableId

/**
 * Selection of the practice modes and exams of every category. A session starts by filling the
 * navigation fields of its state (the selection screen then opens the session route); the
 * session's route clears them through onPracticeNavigationDone / onExamNavigationDone.
 * Answers and exam results are stored per user under KeyGenerator's keys.
 */
class SelectionViewModel(
    val quizService: QuizService,
    val statsRepository: StoreStatisticsRepository,
    val examResultRepository: StoreStatisticsRepository,
    private val context: Context
) : ViewModel() {

    val _uiPracticeState = MutableStateFlow(QuizPracticeSelectionUiState())
    val uiPracticeState: StateFlow<QuizPracticeSelectionUiState> = _uiPracticeState.asStateFlow()

    val _uiExamState = MutableStateFlow(QuizExamSelectionUiState())
    val uiExamState: StateFlow<QuizExamSelectionUiState> = _uiExamState.asStateFlow()

    private val _restartQuizSessionNeeded = MutableStateFlow(false)
    val restartQuizSessionNeeded: StateFlow<Boolean> = _restartQuizSessionNeeded.asStateFlow()

    val categories: List<Category> = listOf(QuizType.BASE, QuizType.SAILING, ChartType.LIMITED, ChartType.UNLIMITED)

    init {
        // The first auth state collected loads the statistics, every later one reloads them.
        viewModelScope.launch {
            loadData()
            SessionManager.authState.collect(AuthStateCollector(this@SelectionViewModel))
        }
    }

    fun loadInitialDataAndStats() {
        viewModelScope.launch {
            loadData()
            loadStats()
        }
    }

    fun reloadUserStatistics() {
        viewModelScope.launch { loadStats() }
    }

    fun resetRestartFlag() {
        _restartQuizSessionNeeded.value = false
    }

    /**
     * Starts a practice session: random over the category, or over one topic, or only the
     * questions answered wrongly there.
     */
    fun selectPracticeMode(category: Category, topic: QuizTopic?, onlyErrors: Boolean) {
        onExamNavigationDone()
        val stats = _uiPracticeState.value.randomStats[category] ?: PracticeStats()
        val mode = if (topic != null) PracticeMode.ByTopic else PracticeMode.Random(stats.answered, stats.total)
        val selection = _uiPracticeState.value.copy(
            modeForNavigation = mode,
            categoryForNavigation = category,
            topicForNavigation = topic,
            onlyErrors = onlyErrors,
            questionsForNavigation = null,
            noMoreQuestions = false
        )
        _uiPracticeState.value = selection
        viewModelScope.launch { loadPool(selection) }
    }

    fun loadPracticeSessionPool() {
        val state = _uiPracticeState.value
        viewModelScope.launch { loadPool(state) }
    }

    fun onPracticeQuestionAnswered(questionId: Int, isCorrect: Boolean) {
        val state = _uiPracticeState.value
        val key = practiceKey(state) ?: return
        viewModelScope.launch {
            statsRepository.addAnsweredResult(key, questionId, isCorrect)
            if (state.onlyErrors) statsRepository.markQuestionsAsReviewed(key, listOf(questionId))
            loadStats()
        }
    }

    fun resetErrorReviewProgress() {
        val state = _uiPracticeState.value
        val key = practiceKey(state) ?: return
        viewModelScope.launch {
            statsRepository.clearReviewedProgress(key)
            statsRepository.saveErrorIndex(key, 0)
            loadStats()
            loadPool(state)
        }
    }

    fun resetCurrentPracticeStatisticsAndReload() {
        val state = _uiPracticeState.value
        val key = practiceKey(state) ?: return
        viewModelScope.launch {
            statsRepository.clearResults(key)
            loadStats()
            loadPool(state)
        }
    }

    fun onPracticeNavigationDone() {
        _uiPracticeState.update {
            it.copy(
                questionsForNavigation = null,
                modeForNavigation = null,
                categoryForNavigation = null,
                topicForNavigation = null,
                onlyErrors = false,
                noMoreQuestions = false
            )
        }
    }

    /**
     * Loads a new exam paper of the category, with its time and error limit from ExamConstants.
     */
    fun triggerNewExamSession(category: Category) {
        onPracticeNavigationDone()
        // "Nuova Scheda": the paper on screen is cleared when its dialog closes; the new one waits for that.
        val replacingPaper = _uiExamState.value.questionsForNavigation != null
        viewModelScope.launch {
            if (replacingPaper) _uiExamState.first { it.questionsForNavigation == null }
            _uiExamState.update { it.copy(isLoading = true, noMoreQuestions = false) }
            val settings = ExamConstants.getSettingsForCategory(category)
            val questions = try {
                quizService.getExamQuestions(category, emptyList())
            } catch (e: Exception) {
                Log.w(TAG, "Scheda d'esame non caricata: ${e.message}")
                emptyList()
            }
            val found = questions.isNotEmpty()
            _uiExamState.update {
                it.copy(
                    isLoading = false,
                    noMoreQuestions = !found,
                    questionsForNavigation = questions.takeIf { found },
                    modeForNavigation = PracticeMode.Exam(category, settings.maxTimeMillis, settings.maxErrorsAllowed).takeIf { found },
                    categoryForNavigation = category.takeIf { found },
                    topicForNavigation = null,
                    totalExamDurationMillis = settings.maxTimeMillis,
                    questionImageResIds = it.questionImageResIds + questionImages(questions)
                )
            }
        }
    }

    fun onExamNavigationDone() {
        _uiExamState.update {
            it.copy(
                questionsForNavigation = null,
                modeForNavigation = null,
                categoryForNavigation = null,
                topicForNavigation = null,
                noMoreQuestions = false
            )
        }
    }

    /**
     * Saves the finished exam of the exam state to the user's history. detailedSubQuestionResults
     * carries the sub-question results of a cartography exam.
     */
    fun saveExamResult(
        userAnswersCorrectness: Map<Int, Boolean>,
        timePassed: Long,
        detailedSubQuestionResults: List<Boolean>? = null
    ) {
        val state = _uiExamState.value
        val mode = state.modeForNavigation as? PracticeMode.Exam ?: return
        val storageKey = KeyGenerator.getStorageKey(mode, mode.category, userId())
        saveExamResult(state, mode.category, detailedSubQuestionResults, userAnswersCorrectness, mode, timePassed, storageKey)
        reloadUserStatistics()
    }

    private suspend fun loadData() {
        try {
            val topics = quizService.getAllTopics() +
                ((quizService as? RestQuizService)?.getCartographyTopics() ?: emptyList())
            val aggregates = quizService.getQuestionAggregatesByTopic()
            val topicImages = topics.mapNotNull { topic ->
                context.drawableId(topic.topicImage ?: topic.imageUrl)?.let { topic.id to it }
            }.toMap()
            _uiPracticeState.update {
                it.copy(
                    availableTopics = topics,
                    topicImageResIds = topicImages,
                    aggregatedByCategory = aggregates.groupBy { dto -> dto.categoryId }
                        .mapValues { entry -> entry.value.sumOf { dto -> dto.total } },
                    aggregatedByTopic = aggregates.associate { dto -> dto.topicId to dto.total }
                )
            }
            _uiExamState.update { it.copy(availableTopics = topics, topicImageResIds = topicImages) }
        } catch (e: Exception) {
            Log.w(TAG, "Dati dei quiz non caricati: ${e.message}")
        }
    }

    private suspend fun loadStats() {
        val userId = userId()
        val state = _uiPracticeState.value
        val randomKeys = categories.associateWith { KeyGenerator.getStorageKey(PracticeMode.Random(0, 0), it, userId) }
        val topicKeys = state.availableTopics.associate { it.id to KeyGenerator.getByTopic(userId, it.id) }
        val randomStats = randomKeys.mapValues { (category, key) ->
            practiceStats(key, state.aggregatedByCategory?.get(categoryId(category)) ?: 0)
        }
        val byTopicStats = topicKeys.mapValues { (topicId, key) ->
            practiceStats(key, state.aggregatedByTopic[topicId.toInt()] ?: 0)
        }
        val examStats = categories.associateWith { category ->
            val results = examResultRepository.getExamResults(
                KeyGenerator.getStorageKey(PracticeMode.Exam(category, 0L, 0), category, userId)
            )
            val passed = results.count { it.passed }
            PracticeStats(answered = results.size, correct = passed, errors = results.size - passed, total = results.size)
        }
        _uiPracticeState.update {
            it.copy(
                randomStats = randomStats,
                randomStatsError = randomKeys.mapValues { (_, key) -> errorStats(key) },
                byTopicStats = byTopicStats,
                byTopicStatsError = topicKeys.mapValues { (_, key) -> errorStats(key) }
            )
        }
        _uiExamState.update { it.copy(examStats = examStats) }
    }

    private suspend fun practiceStats(key: String, total: Int): PracticeStats {
        val results = statsRepository.getAnsweredResults(key)
        val correct = results.count { it.value }
        return PracticeStats(results.size, correct, results.size - correct, statsRepository.getErrorIndex(key), total)
    }

    /**
     * Error review: the wrong answers still to review and those already reviewed in this round.
     */
    private suspend fun errorStats(key: String): PracticeStats {
        val results = statsRepository.getAnsweredResults(key)
        val wrong = statsRepository.getWrongAnswerIds(key)
        val reviewed = statsRepository.getReviewedQuestionIds(key)
        return PracticeStats(
            answered = reviewed.size,
            correct = reviewed.count { results[it] == true },
            errors = wrong.size,
            errorIndex = statsRepository.getErrorIndex(key),
            total = (wrong + reviewed).toSet().size
        )
    }

    /**
     * The next questions of the selection: the unanswered ones, or in error review the wrong
     * answers not yet reviewed. An empty pool at the start leaves no questions to navigate to and
     * raises noMoreQuestions; an open session keeps an empty list.
     */
    private suspend fun loadPool(selection: QuizPracticeSelectionUiState) {
        val mode = selection.modeForNavigation ?: return
        val key = practiceKey(selection) ?: return
        _uiPracticeState.update { it.copy(isLoading = true) }
        val questions: List<QuizQuestion> = try {
            if (selection.onlyErrors) {
                val pending = statsRepository.getWrongAnswerIds(key) - statsRepository.getReviewedQuestionIds(key)
                if (pending.isEmpty()) emptyList() else quizService.getRandomQuestionsForIdList(pending)
            } else {
                val answered = statsRepository.getAnsweredResults(key).keys.toList()
                val topic = selection.topicForNavigation
                if (mode is PracticeMode.ByTopic && topic != null) {
                    quizService.getRandomQuestionsForTopic(topic.id, answered)
                } else {
                    quizService.getRandomQuestions(selection.categoryForNavigation ?: QuizType.BASE, answered)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Domande non caricate: ${e.message}")
            emptyList()
        }
        _uiPracticeState.update {
            val sessionOpen = it.questionsForNavigation != null
            it.copy(
                isLoading = false,
                noMoreQuestions = questions.isEmpty(),
                questionsForNavigation = if (questions.isEmpty() && !sessionOpen) null else questions,
                modeForNavigation = mode,
                categoryForNavigation = selection.categoryForNavigation,
                topicForNavigation = selection.topicForNavigation,
                onlyErrors = selection.onlyErrors,
                questionImageResIds = it.questionImageResIds + questionImages(questions)
            )
        }
    }

    private fun practiceKey(state: QuizPracticeSelectionUiState): String? {
        val mode = state.modeForNavigation ?: return null
        return KeyGenerator.getStorageKey(mode, state.categoryForNavigation, userId(), state.topicForNavigation)
    }

    private fun userId(): Long? = SessionManager.getLoginResponse()?.user?.id

    private fun questionImages(questions: List<QuizQuestion>): Map<Int, Int> =
        questions.mapNotNull { q -> context.drawableId(q.imageName)?.let { q.id to it } }.toMap()

    companion object {
        private const val TAG = "SelectionViewModel"

        /**
         * The server's category ids: 1 base, 2 vela, 3 carteggio entro 12 miglia, 4 senza limiti.
         */
        fun categoryId(category: Category): Int = when (category) {
            QuizType.BASE -> 1
            QuizType.SAILING -> 2
            ChartType.LIMITED -> 3
            ChartType.UNLIMITED -> 4
        }
    }
}
