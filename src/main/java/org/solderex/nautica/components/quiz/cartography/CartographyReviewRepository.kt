/*
 * Keeps the cartography review state by passing every call to StoreStatisticsRepository under one
 * fixed key. Recorded attempts feed the list of failed question ids, and reviewed ids are kept
 * apart from those results.
 */
package org.solderex.nautica.components.quiz.cartography

import org.solderex.nautica.components.quiz.datamodel.StoreStatisticsRepository

class CartographyReviewRepository(
	private val statisticsRepository: StoreStatisticsRepository
) {
	suspend fun recordAttempt(report: CartographyValidationReport) {
		statisticsRepository.addAnsweredResult(
			key = KEY_CARTOGRAPHY_ERRORS,
			questionId = report.questionId,
			isCorrect = report.isCorrect
		)
	}

	suspend fun getFailedCartographyQuestions(): List<Int> = statisticsRepository.getWrongAnswerIds(KEY_CARTOGRAPHY_ERRORS)

	suspend fun markAsReviewed(questionIds: List<Int>) {
		statisticsRepository.markQuestionsAsReviewed(
			key = KEY_CARTOGRAPHY_ERRORS,
			ids = questionIds
		)
	}

	suspend fun getReviewedQuestionIds(): Set<Int> = statisticsRepository.getReviewedQuestionIds(KEY_CARTOGRAPHY_ERRORS)

	/**
	 * Clears the reviewed marks and the stored answer results under the same key, so the failed
	 * list is reset along with the review progress.
	 */
	suspend fun clearReviewProgress() {
		statisticsRepository.clearReviewedProgress(KEY_CARTOGRAPHY_ERRORS)
		statisticsRepository.clearResults(KEY_CARTOGRAPHY_ERRORS)
	}

	companion object {
		private const val KEY_CARTOGRAPHY_ERRORS = "cartography_failed_questions"
		private const val KEY_CARTOGRAPHY_REVIEWED = "cartography_reviewed_progress"
	}
}
