/*
 * Scores a finished exam once, when the view model is created, and publishes the result through a
 * read-only state flow. The constructor supplies the questions, the chosen answers keyed by
 * question id, and the pass limits. The init block starts a coroutine that first marks the state
 * as processing and counts wrong answers. It then fetches every topic from the service, builds a
 * per-topic error tally, and writes one final state with processing cleared.
 */
package org.solderex.nautica.components.quiz

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.RestQuizService
import org.solderex.nautica.components.quiz.exam.ExamResultUiState
import org.solderex.nautica.components.quiz.exam.TopicErrorData

class ExamResultViewModel(
    private val examCategory: Category,
    private val questions: List<QuizQuestion>,
    private val userAnswers: Map<Int, Int>,
    private val maxErrorsAllowed: Int,
    private val maxTimeMillis: Long,
    private val quizRepository: RestQuizService
) : ViewModel() {

    private val _uiState = MutableStateFlow(ExamResultUiState())
    val uiState: StateFlow<ExamResultUiState> = _uiState.asStateFlow()

    init {
        processResults()
    }

    private fun processResults() {
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true) }

            // A question with no entry in userAnswers yields null, which differs from any non-null
            // correct id, so unanswered questions count as errors.
            val wrongQuestions = questions.filter {
                Log.d("question.id","--->${it.id}")
                Log.d("userAnswers","--->$userAnswers")
                Log.d("question","--->${it.correctAnswerId}")
                userAnswers[it.id] != it.correctAnswerId}
            val errors = wrongQuestions.size
            // The pass rule is inclusive: with maxErrorsAllowed 3, exactly 3 errors still passes
            // and 4 fails.
            val isPassed = errors <= maxErrorsAllowed

            // If getAllTopics throws, the coroutine ends before the final update, so isProcessing
            // stays true.
            val topics = quizRepository.getAllTopics()
            val topicMap = topics.associateBy { it.id }
            val questionsByTopic = questions.groupBy { it.topicId }

            // Only topics that have at least one question get an entry. The sort puts the topic
            // with the most errors first, so counts 0, 2, 1 become 2, 1, 0.
            val topicErrorData = questionsByTopic.map { (topicId, topicQuestions) ->
                val errorCount = topicQuestions.count { userAnswers[it.id] != it.correctAnswerId }
                // A topicId missing from the fetched topics gets the fallback name instead of
                // failing.
                val topicName = topicMap[topicId]?.name ?: "Sconosciuto"
                TopicErrorData(
                    topicName = topicName,
                    errorCount = errorCount,
                    totalQuestions = topicQuestions.size
                )
            }.sortedByDescending { it.errorCount }

            _uiState.update {
                it.copy(
                    isProcessing = false,
                    examCategory = examCategory,
                    totalQuestions = questions.size,
                    wrongAnswers = errors,
                    maxErrorsAllowed = maxErrorsAllowed,
                    maxTimeMillis = maxTimeMillis,
                    isPassed = isPassed,
                    errorsByTopic = topicErrorData,
                    allTopics = topics
                )
            }
        }
    }
}
