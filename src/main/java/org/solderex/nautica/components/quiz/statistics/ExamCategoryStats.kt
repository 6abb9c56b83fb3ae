package org.solderex.nautica.components.quiz.statistics

/**
 * Detaillierte Statistiken für eine spezifische Prüfungskategorie.
 * Diese enthalten zusätzliche Informationen, die nur für Prüfungssessions relevant sind.
 */
data class ExamCategoryStats(
    // Basis-Statistiken
    val totalSessions: Int = 0,
    val passedSessions: Int = 0,
    val failedSessions: Int = 0,
    val averageScorePercentage: Float = 0f,
    val averageErrorsPercentage: Float = 0f,

    // Erweiterte Fehlerstatistiken für bestandene Prüfungen
    val minErrorsPassed: Int? = null,
    val maxErrorsPassed: Int? = null,

    // Erweiterte Fehlerstatistiken für nicht bestandene Prüfungen
    val minErrorsFailed: Int? = null,
    val maxErrorsFailed: Int? = null,

    // Themen-spezifische Statistiken
    val topicsWithMostErrors: List<TopicErrorCount>? = null,
    val totalCorrectInPassedExams: Int = 0,
    val totalIncorrectInFailedExams: Int = 0
) {
    /**
     * Berechnet den Prozentsatz der bestandenen Prüfungen.
     */
    fun getPassedPercentage(): Float =
        if (totalSessions > 0) (passedSessions.toFloat() / totalSessions) * 100 else 0f

    /**
     * Berechnet den Prozentsatz der nicht bestandenen Prüfungen.
     */
    fun getFailedPercentage(): Float =
        if (totalSessions > 0) (failedSessions.toFloat() / totalSessions) * 100 else 0f
}
