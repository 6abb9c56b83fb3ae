/*
 * Clears the stored statistics for one category, mode and topic, and also the exam results when
 * the mode is an exam. It then drops the cached navigation questions from both UI states and
 * reloads the data.
 */
package org.solderex.nautica.components.quiz

import kotlinx.coroutines.flow.update

import org.solderex.nautica.SessionManager
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.components.quiz.datamodel.PracticeMode
import org.solderex.nautica.components.quiz.datamodel.QuizTopic
import org.solderex.nautica.utils.KeyGenerator

suspend fun SelectionViewModel.resetModeStatistics(category: Category?, mode: PracticeMode, topic: QuizTopic) {
    // Without a category no storage key can be built, so nothing is cleared or reloaded.
    if (category == null) return

    // The user id is null when there is no login response or no user, and it still feeds the key.
    val currentAuthUserId = SessionManager.getLoginResponse()?.user?.id
    val storageKey = KeyGenerator.getStorageKey(mode, category, currentAuthUserId, topic)
    // Cancella le statistiche salvate
    statsRepository.clearResults(storageKey)
    // Cancella anche i risultati d'esame
    if (mode is PracticeMode.Exam) {
        examResultRepository.clearResults(storageKey)
    }
    // Reset UI State
    _uiPracticeState.update {
        it.copy(
            questionsForNavigation = null
        )
    }
    _uiExamState.update {
        it.copy(
            questionsForNavigation = null
        )
    }
    // Ricarica dati e statistiche
    loadInitialDataAndStats()
}
