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
        val totalQuestions: Int,
        /** The timer starts no legal pause, so this stays false. */
        val isPauseLegal: Boolean = false
    ) : CartographySessionState() {
        /** Remaining time as "mm:ss", e.g. 61,999 ms gives "01:01". */
        val formattedTime: String
            get() = "%02d:%02d".format(timeRemainingMillis / 60_000, timeRemainingMillis / 1000 % 60)
    }

    /** Экзамен завершён. */
    data class Finished(
        val score: Int,
        val totalQuestions: Int,
        val passed: Boolean,
        val timeSpentMillis: Long,
        val criticalErrorsCount: Int // Счётчик критических ошибок
    ) : CartographySessionState()
}
