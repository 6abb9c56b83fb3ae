/*
 * Declares storage for quiz progress scoped by a string key: answered results, an error index,
 * reviewed question ids and saved exam results.
 */
package org.solderex.nautica.components.quiz.datamodel

import org.solderex.nautica.components.quiz.statistics.ExamResult

interface StoreStatisticsRepository {
    suspend fun addAnsweredResult(key: String, questionId: Int, isCorrect: Boolean)

    /**
     * The map type holds at most one correctness flag per question id.
     */
    suspend fun getAnsweredResults(key: String): Map<Int, Boolean>

    suspend fun clearResults(key: String)

    suspend fun getErrorIndex(key: String): Int

    suspend fun saveErrorIndex(key: String, index: Int)

    suspend fun getWrongAnswerIds(key: String): List<Int>

    /**
     * The exam-result and seen-question calls are not suspend, so callers can use them outside a
     * coroutine.
     */
    fun saveExamResult(key: String, result: ExamResult)

    fun getExamResults(key: String): List<ExamResult>

    fun clearExamResults(key: String)

    fun clearSeenQuestions(key: String)

    suspend fun getReviewedQuestionIds(key: String): Set<Int>

    suspend fun markQuestionsAsReviewed(key: String, ids: List<Int>)

    suspend fun clearReviewedProgress(key: String)
}
