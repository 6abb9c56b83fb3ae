package org.solderex.nautica.components.quiz.statistics

/**
 * Estado de UI para la pantalla de Estadísticas.
 */
data class StatisticsUiState(
    val isLoading: Boolean = true,
    val authStateChecked: Boolean = false,
    val isUserLoggedIn: Boolean = false,
    val randomModeBaseStats: Statistics = Statistics(),
    val randomVelaStats: Statistics = Statistics(),
    val randomLimitedStats: Statistics = Statistics(),
    val randomUnlimitedStats: Statistics = Statistics(),
    val byTopicStats: Map<String, Statistics> = emptyMap(),
    val baseExamStats: ExamCategoryStats = ExamCategoryStats(),
    val velaExamStats: ExamCategoryStats = ExamCategoryStats(),
    val limitedExamStats: ExamCategoryStats = ExamCategoryStats(),
    val unlimitedExamStats: ExamCategoryStats = ExamCategoryStats(),
    val examBaseHistoryResults: List<ExamResult> = emptyList(),
    val examVelaHistoryResults: List<ExamResult> = emptyList(),
    val examLimitedHistoryResults: List<ExamResult> = emptyList(),
    val examUnlimitedHistoryResults: List<ExamResult> = emptyList(),
    val currentExamResults: ExamResult = ExamResult(emptyList(), 0, 0, 0, 0),
    val errorMessage: String? = null
)
