/*
 * Maps a quiz or chart category to one of four fixed exam settings objects, each holding a time
 * limit in milliseconds, an allowed error count and the result dialog size factors.
 */
package org.solderex.nautica.utils

import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.ChartType
import org.solderex.nautica.components.quiz.datamodel.QuizType

object ExamConstants {
    /**
     * 1800 s × 1000 = 1,800,000 ms, which is 30 minutes, with up to 4 errors allowed.
     */
    private val BASE_EXAM_SETTINGS = ExamSettings(
        maxTimeMillis = 1800L * 1000L,
        maxErrorsAllowed = 4,
        EXAM_RESULT_DIALOG_WIDTH_BASE,
        EXAM_RESULT_DIALOG_HEIGHT_BASE
    )

    private val SAILING_EXAM_SETTINGS = ExamSettings(
        maxTimeMillis = 900L * 1000L,
        maxErrorsAllowed = 1,
        EXAM_RESULT_DIALOG_WIDTH_SAILING,
        EXAM_RESULT_DIALOG_HEIGHT_SAILING
    )

    private val LIMITED_CARTOGRAPHY_SETTINGS = ExamSettings(
        maxTimeMillis = 1200L * 1000L,
        maxErrorsAllowed = 1,
        EXAM_RESULT_DIALOG_WIDTH_BASE,
        EXAM_RESULT_DIALOG_HEIGHT_BASE
    )

    /**
     * Sixty minutes, yet sized with the sailing dialog factors rather than the base ones used by
     * the limited chart settings.
     */
    private val UNLIMITED_CARTOGRAPHY_SETTINGS = ExamSettings(
        maxTimeMillis = 3600L * 1000L,
        maxErrorsAllowed = 1,
        EXAM_RESULT_DIALOG_WIDTH_SAILING,
        EXAM_RESULT_DIALOG_HEIGHT_SAILING
    )

    fun getSettingsForCategory(category: Category?): ExamSettings {
        return when (category) {
            QuizType.BASE -> BASE_EXAM_SETTINGS
            QuizType.SAILING -> SAILING_EXAM_SETTINGS
            ChartType.LIMITED -> LIMITED_CARTOGRAPHY_SETTINGS
            ChartType.UNLIMITED -> UNLIMITED_CARTOGRAPHY_SETTINGS
            // Without a category the base exam settings apply.
            null -> BASE_EXAM_SETTINGS
        }
    }
}
