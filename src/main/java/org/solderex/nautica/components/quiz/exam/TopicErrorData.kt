/*
 * Per-topic error tally whose correct count is derived, not stored.
 */
package org.solderex.nautica.components.quiz.exam

data class TopicErrorData(
    val topicName: String,
    val errorCount: Int,
    val totalQuestions: Int
) {
    /**
     * Recomputed on each read, so totalQuestions 10 and errorCount 3 give 7.
     */
    val correctCount: Int
        get() = totalQuestions - errorCount
}
