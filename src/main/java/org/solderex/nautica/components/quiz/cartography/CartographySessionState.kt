package org.solderex.nautica.components.quiz.cartography

/**
 * Состояния сессии экзамена.
 * Sealed-класс исключает непредвиденные комбинации состояний.
 */
sealed class CartographySessionState {
    /** Сессия не начата или сброшена. */
    data object Idle : CartographySessionState()

    /** Экзамен активен. */
    data class Active(
        val timeRemainingMillis: Long,
        val totalDurationMillis: Long,
        val currentQuestionIndex: Int,
        val totalQuestions: Int
    ) : CartographySessionState()

    /** Экзамен завершён. */
    data class Finished(
        val score: Int,
        val totalQuestions: Int,
        val passed: Boolean,
        val timeSpentMillis: Long,
        val criticalErrorsCount: Int // Счётчик критических ошибок
    ) : CartographySessionState()
}
