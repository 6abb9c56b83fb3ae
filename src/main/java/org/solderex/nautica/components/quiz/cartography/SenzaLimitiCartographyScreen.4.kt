package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

private fun onReviewFinished(
    answers: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    onSessionFinished: (correctCount: Int, passed: Boolean, elapsedMs: Long, answers: List<Boolean>) -> Unit,
    onNext: () -> Unit,
    reviewMode: MutableState<Boolean>,
    answeredCount: MutableState<Int>,
    passed: MutableState<Boolean>
) {
    if (reviewMode.value) {
        // There is one Boolean per sub-question, not per question, and elapsed time is passed as
        // 0.
        val allAnswers = answers.values.flatMap { subResults -> subResults.map { it.second } }
        onSessionFinished(answeredCount.value, passed.value, 0L, allAnswers)
    } else {
        onNext()
    }
}

private fun onAnswerChanged(
    showResult: Boolean,
    subQuestions: List<CartographySubQuestionDto>,
    answers: SnapshotStateMap<Int, List<Pair<Int, Boolean>>>,
    questionId: Int,
    validAnswers: SnapshotStateMap<Int, Boolean>,
    isFinishing: Boolean,
    onQuestionValidated: (Int, Boolean) -> Unit,
    questions: List<QuizQuestion>,
    timerManager: CartographyTimerManager,
    isRetryRound: Boolean,
    attempts: Int,
    maxAttempts: Int,
    onSessionFinished: (correctCount: Int, passed: Boolean, elapsedMs: Long, answers: List<Boolean>) -> Unit,
    onNext: () -> Unit,
    subQuestionAnswers: SnapshotStateMap<Int, SubQuestionAnswer>,
    skipAllowed: MutableState<Boolean>,
    currentIndex: MutableState<Int>,
    allSubQuestionAnswers: SnapshotStateMap<Int, SnapshotStateMap<Int, SubQuestionAnswer>>,
    answeredCount: MutableState<Int>,
    passed: MutableState<Boolean>,
    showFinalResult: MutableState<Boolean>,
    submitted: MutableState<Boolean>,
    retryRequested: MutableState<Boolean>,
    reviewMode: MutableState<Boolean>
) {
    if (!showResult) {
        val results = subQuestions.map { sq ->
            sq.num to validateSubQ(sq, subQuestionAnswers[sq.num])
        }
        answers[questionId] = results
        validAnswers[questionId] = true

        if (!isFinishing) {
            // A skip-allowed session never reports a question as all correct, even when every
            // sub-answer validated true.
            val allCorrect = results.all { it.second } && !skipAllowed.value
            onQuestionValidated(questionId, allCorrect)
        }

        // In finishing mode, confirming moves to the next question. Only the last question
        // triggers bulk validation and scoring, and onQuestionValidated is never called.
        if (isFinishing) {
            // Advance until the last question before finishing
            if (currentIndex.value < questions.size - 1) {
                currentIndex.value = currentIndex.value + 1
            } else {
                // Validate every question that hasn't been validated yet
                for (q in questions) {
                    // Questions already validated keep their stored results and are not scored
                    // twice.
                    val isAnswered = validAnswers[q.id] == true
                    if (isAnswered) continue
                    // A question without its own sub-questions is validated against the current
                    // question's sub-questions.
                    val qSqs = q.subQuestions.ifEmpty { subQuestions }
                    // Unvisited questions have no stored answers, so each of their sub-questions
                    // is validated with null.
                    val sa: Map<Int, SubQuestionAnswer> = allSubQuestionAnswers[q.id] ?: emptyMap()
                    val qResults = qSqs.map { sq -> sq.num to validateSubQ(sq, sa[sq.num]) }
                    answers[q.id] = qResults
                    validAnswers[q.id] = true
                }
                // Compute final score
                var correctCount = 0
                // A question counts as correct only if all its sub-results are true, and a
                // question with an empty result list also counts. Three correct questions pass, so
                // 3 of 5 passes and 2 of 5 fails.
                for ((_, sqResults) in answers) {
                    if (sqResults.all { it.second }) correctCount++
                }
                answeredCount.value = correctCount
                passed.value = correctCount >= 3
                showFinalResult.value = true
                submitted.value = true
                timerManager.stopSession()
            }
        }
    } else if (isRetryRound) {
        // Retry advances only while attempts remain and questions follow. Otherwise it asks for a
        // new retry round.
        if (attempts < maxAttempts && currentIndex.value < questions.size - 1) {
            currentIndex.value = currentIndex.value + 1
        } else {
            retryRequested.value = true
        }
    } else {
        if (currentIndex.value < questions.size - 1) {
            currentIndex.value = currentIndex.value + 1
        } else if (reviewMode.value) {
            val allAnswers = answers.values.flatMap { subResults -> subResults.map { it.second } }
            onSessionFinished(answeredCount.value, passed.value, 0L, allAnswers)
        } else if (!isFinishing) {
            onNext()
        }
    }
}

@Composable
private fun RowScope.buttonContent(
    showResult: Boolean,
    isFinishing: Boolean,
    isRetryRound: Boolean,
    attempts: Int,
    maxAttempts: Int,
    currentIndex: MutableState<Int>,
    questions: List<QuizQuestion>,
    reviewMode: MutableState<Boolean>
) {
    val (icon, label) = when {
        !showResult -> Icons.Default.Check to "Conferma"
        reviewMode.value -> Icons.Default.Check to "Termina Revisione"
        isFinishing -> Icons.Default.Check to "Termina"
        // These conditions mirror the retry branch in onAnswerChanged, so the label matches what
        // the button does.
        isRetryRound && attempts < maxAttempts && currentIndex.value < questions.size - 1 ->
            Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
        isRetryRound -> Icons.Default.Check to "Termina"
        currentIndex.value < questions.size - 1 ->
            Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
        questions.size < 5 -> Icons.Default.Check to "Termina"
        else -> Icons.AutoMirrored.Filled.ArrowForward to "Prossima"
    }
    Icon(icon, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(label)
}
