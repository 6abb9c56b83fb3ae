package org.solderex.nautica.components.quiz.cartography

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Таймер сессии экзамена. Публикует состояние через StateFlow<CartographySessionState>.
 */
class CartographyTimerManager(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
) {
    private val _sessionState = MutableStateFlow<CartographySessionState>(CartographySessionState.Idle)
    val sessionState: StateFlow<CartographySessionState> = _sessionState.asStateFlow()

    private var timerJob: Job? = null
    private var startTimeMillis: Long = 0L
    private var targetDurationMillis: Long = 0L
    private var isExamMode: Boolean = false

    /** True once the session has finished, also when the exam time ran out. */
    val isSessionComplete: Boolean
        get() = _sessionState.value is CartographySessionState.Finished

    /** Запускает сессию с заданной продолжительностью и режимом. */
    fun startSession(durationMillis: Long, examMode: Boolean, totalQuestions: Int) {
        // Cancels any previous tick loop before the fields it reads are reset for the new session.
        stopSession()
        isExamMode = examMode
        targetDurationMillis = durationMillis
        startTimeMillis = System.currentTimeMillis()

        // Outside exam mode, remaining stays 0 and is never updated.
        _sessionState.value = CartographySessionState.Active(
            timeRemainingMillis = if (examMode) durationMillis else 0L,
            totalDurationMillis = durationMillis,
            currentQuestionIndex = 0,
            totalQuestions = totalQuestions
        )

        timerJob = scope.launch {
            while (isActive) {
                delay(1000)
                // Elapsed time comes from the wall clock rather than a count of ticks, so lateness
                // in delay does not build up.
                val elapsed = System.currentTimeMillis() - startTimeMillis
                when (val current = _sessionState.value) {
                    is CartographySessionState.Active -> {
                        if (isExamMode) {
                            val remaining = targetDurationMillis - elapsed
                            if (remaining <= 0) {
                                // Время вышло — экзамен провален автоматически. Written only
                                // if the state is still the Active just read, so a result that
                                // finishSession published meanwhile is kept.
                                _sessionState.compareAndSet(current, CartographySessionState.Finished(
                                    score = 0,
                                    totalQuestions = current.totalQuestions,
                                    passed = false,
                                    timeSpentMillis = targetDurationMillis,
                                    criticalErrorsCount = 1
                                ))
                                // Timeout publishes Finished at most once and ends the loop.
                                break
                            }
                            // Обновляем оставшееся время через copy — поля val; skipped if
                            // the state changed since it was read (finished or restarted).
                            _sessionState.compareAndSet(current, current.copy(timeRemainingMillis = remaining))
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /** Останавливает таймер и возвращает пройденное время в мс. */
    fun stopAndGetDuration(): Long {
        timerJob?.cancel()
        val elapsed = System.currentTimeMillis() - startTimeMillis
        return if (isExamMode) {
            // Reads the last remaining time the tick loop published, so it only changes once a
            // second. If the state is no longer Active, remaining counts as 0 and the full target
            // is returned. Example: target 600000 and remaining 412345 give 187655.
            val remaining = (_sessionState.value as? CartographySessionState.Active)?.timeRemainingMillis ?: 0L
            targetDurationMillis - remaining
        } else {
            elapsed
        }
    }

    /** Останавливает таймер сессии. */
    fun stopSession() {
        timerJob?.cancel()
        timerJob = null
    }

    /** Завершает сессию с результатом. */
    fun finishSession(score: Int, totalQuestions: Int, passed: Boolean, criticalErrorsCount: Int): Long {
        // Duration must be read while the state is still Active. Once Finished is published,
        // remaining would read as 0 and the full target would be reported.
        val duration = stopAndGetDuration()
        _sessionState.value = CartographySessionState.Finished(
            score = score,
            totalQuestions = totalQuestions,
            passed = passed,
            timeSpentMillis = duration,
            criticalErrorsCount = criticalErrorsCount
        )
        return duration
    }
}
