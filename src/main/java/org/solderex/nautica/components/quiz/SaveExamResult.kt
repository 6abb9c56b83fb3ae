/*
 * Builds an exam result from a finished quiz and saves it under the given storage key. Chart
 * categories get numbered synthetic entries from per-sub-question flags. Other categories get one
 * entry per navigation question, scored from the answer map. The same elapsed time is set on every
 * entry.
 */
package org.solderex.nautica.components.quiz

import java.util.Date

import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.statistics.ExamResult
import org.solderex.nautica.components.quiz.statistics.QuestionResult

fun SelectionViewModel.saveExamResult(
    currentUiState: QuizExamSelectionUiState,
    category: Category?,
    detailedSubQuestionResults: List<Boolean>?,
    userAnswersCorrectness: Map<Int, Boolean>,
    practiceMode: PracticeMode,
    timePassed: Long,
    storageKey: String
) {
    val questionsForNavigation = currentUiState.questionsForNavigation ?: emptyList()
    val questionResults: List<QuestionResult>
    if (category is ChartType) {
        // LIMITED charts are scored as five sub-questions and every other chart type as four.
        val expectedNumQuestions = if (category == ChartType.LIMITED) 5 else 4
        val effectiveDetailedResults = if (detailedSubQuestionResults != null && detailedSubQuestionResults.isNotEmpty()) {
            detailedSubQuestionResults
        } else {
            // Without detailed flags, the first recorded answer's correctness is copied to every
            // sub-question. For example, a correct answer on a non-LIMITED chart yields four
            // correct entries, while an empty map counts as wrong.
            val singleResultDefined = userAnswersCorrectness.values.firstOrNull() ?: false
            List(expectedNumQuestions) { singleResultDefined }
        }
        questionResults = effectiveDetailedResults.mapIndexed { index, wasCorrect ->
            QuestionResult(
                id = index + 1,
                questionText = "Quesito ${index + 1}",
                allOptions = emptyList(),
                userAnswer = if (wasCorrect) "Corretto" else "Errato",
                correctAnswer = "Corretto",
                isCorrect = wasCorrect,
                timeToAnswerSeconds = timePassed,
                topic = "Carteggio"
            )
        }
    } else {
        questionResults = questionsForNavigation.map { question ->
            val wasCorrect = userAnswersCorrectness[question.id] ?: false
            QuestionResult(
                id = question.id,
                questionText = question.questionText,
                allOptions = question.answersListOptions.map { it.text },
                userAnswer = "Per ora, non disponibile",
                correctAnswer = question.answersListOptions.find { it.id == question.correctAnswerId }?.text ?: "Risposta non trovata",
                isCorrect = wasCorrect,
                timeToAnswerSeconds = timePassed,
                topic = question.topicName
            )
        }
    }
    val examResult = ExamResult(
        questionsDetail = questionResults,
        dateCompleted = Date().time,
        maxErrorsAllowed = (practiceMode as PracticeMode.Exam).maxErrorsAllowed,
        maxTimeSeconds = practiceMode.maxTimeMillis,
        timeTakenSeconds = timePassed
    )
    examResultRepository.saveExamResult(storageKey, examResult)
}
