package org.solderex.nautica.components.quiz.statistics

import kotlinx.serialization.Serializable

/**
 * Data class representing the final results of a completed exam.
 * This class aggregates statistics and the detailed breakdown of questions.
 *
 * @property questionsDetail The detailed breakdown of each question's performance.
 * @property dateCompleted The timestamp when the exam was finished.
 * @property maxErrorsAllowed The rule set for how many errors are permitted for a pass.
 * @property maxTimeSeconds The time limit set for the exam.
 * @property timeTakenSeconds The actual duration the user spent on the exam.
 */
@Serializable
data class ExamResult(
    val questionsDetail: List<QuestionResult>,
    val dateCompleted: Long,
    val maxErrorsAllowed: Int,
    val maxTimeSeconds: Long,
    val timeTakenSeconds: Long,
) {
    // --- Computed properties ---

    val totalQuestions: Int get() = questionsDetail.size

    /**
     * Only a non-null userAnswer counts here, whatever isCorrect says, so correctCount +
     * incorrectCount + unansweredCount always equals totalQuestions, and an isCorrect flag on an
     * unanswered question is ignored. For example, with 10 questions where 5 are answered right, 2
     * wrong and 3 left blank, this is 7 and unansweredCount is 3. finalIncorrectCount is then 2 +
     * 3 = 5, which fails a pass limit of 4 even though only 2 answers were wrong.
     */
    val answeredCount: Int get() = questionsDetail.count { it.userAnswer != null }

    // A question is correct only if it was answered and the 'isCorrect' flag is true.
    val correctCount: Int get() = questionsDetail.count { it.isCorrect && it.userAnswer != null }

    // A question is incorrect ONLY if it was answered.
    val incorrectCount: Int get() = questionsDetail.count { !it.isCorrect && it.userAnswer != null }

    // A question is unanswered if 'userAnswer' is null.
    val unansweredCount: Int get() = totalQuestions - answeredCount

    /**
     * The number of incorrect answers plus all unanswered questions.
     * The user is penalized for any question they did not answer.
     */
    val finalIncorrectCount: Int get() = incorrectCount + unansweredCount

    /**
     * Determines if the user passed the exam.
     * Pass condition: final incorrect answers do not exceed the allowed errors,
     * or are zero when the exam has no more questions than allowed errors.
     */
    val passed: Boolean
        get() {
            // Standard exam: allowed errors are fewer than the total questions.
            if (maxErrorsAllowed < totalQuestions) {
                // Pass criteria: (Wrong or Unanswered) <= Max Errors Allowed
                return finalIncorrectCount <= maxErrorsAllowed
            } else {
                // Exam too small for 'maxErrorsAllowed' logic (e.g., 3 questions, 20 allowed errors)
                // Pass criteria: No questions were incorrect or unanswered (perfect score required).
                return finalIncorrectCount == 0
            }
        }

    /**
     * Calculates the score as a percentage.
     */
    val scorePercentage: Float
        get() = if (totalQuestions > 0) (correctCount.toFloat() / totalQuestions) * 100f else 0f
}
