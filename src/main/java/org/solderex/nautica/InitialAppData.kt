package org.solderex.nautica

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull
import org.solderex.nautica.components.quiz.datamodel.QuestionCountPerTopicDto
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion
import org.solderex.nautica.components.quiz.datamodel.QuizService
import org.solderex.nautica.components.quiz.datamodel.QuizTopic
import org.solderex.nautica.components.quiz.datamodel.RestQuizService

/**
 * Raccoglie in un solo punto i conteggi delle domande per l'UI iniziale,
 * calcolati dai dati scaricati dalla REST API.
 */
data class InitialAppData(
    val baseTotalQuestions: Int = 0,
    val sailTotalQuestions: Int = 0,
    val limitedTotalQuestions: Int = 0,
    val unlimitedTotalQuestions: Int = 0,
    val totalQuestionsByTopic: Map<String, Int> = emptyMap()
) {
    companion object {
        private const val TAG = "InitialAppData"
        val EMPTY = InitialAppData()

        /**
         * Costruisce i conteggi dai dati aggregati del server; se un aggregato manca,
         * li ricava dalle domande e dagli argomenti scaricati.
         */
        fun fromData(
            allQuestions: List<QuizQuestion>,
            allTopics: List<QuizTopic>,
            countByTopicDto: List<QuestionCountPerTopicDto>?
        ): InitialAppData {
            // Totals are summed per categoryId, so several entries with the same category add up:
            // totals 30 and 20 for category 1 give 50. A null list gives an empty map, so every
            // lookup below falls back.
            val totalsByCategoryId = countByTopicDto?.groupBy { it.categoryId }
                ?.mapValues { entry -> entry.value.sumOf { dto -> dto.total } }
                ?: emptyMap()
            // Categories 3 and 4 have no fallback count and stay 0 when the aggregate lacks them.
            val limitedTotalQuestions = totalsByCategoryId[3] ?: 0
            val unlimitedTotalQuestions = totalsByCategoryId[4] ?: 0
            val topicNameById = allTopics.associateBy { it.id }.mapValues { it.value.name }
            val topicIdByQuestionId = allQuestions.associateBy { it.id }.mapValues { it.value.topicId }
            // Only a topic named exactly "Vela" (case-sensitive) counts as sail; every other
            // topic, including unnamed ones, counts as base.
            val baseTopicIds = allTopics.filter { topicNameById[it.id] != "Vela" }.map { it.id }.toSet()
            val sailTopicIds = allTopics.filter { topicNameById[it.id] == "Vela" }.map { it.id }.toSet()
            // The server aggregate wins when present; the counts derived from downloaded questions
            // are used only when category 1 or 2 is absent.
            val baseTotalQuestions = totalsByCategoryId[1]
                ?: allQuestions.count { topicIdByQuestionId[it.id] in baseTopicIds }
            val sailTotalQuestions = totalsByCategoryId[2]
                ?: allQuestions.count { topicIdByQuestionId[it.id] in sailTopicIds }

            val questionsByTopic = allQuestions.groupBy { it.topicId }
            // Topics without questions map to 0. If two topics share a name, the later one
            // overwrites the earlier entry.
            return InitialAppData(
                baseTotalQuestions = baseTotalQuestions,
                sailTotalQuestions = sailTotalQuestions,
                limitedTotalQuestions = limitedTotalQuestions,
                unlimitedTotalQuestions = unlimitedTotalQuestions,
                totalQuestionsByTopic = allTopics
                    .filter { topicNameById[it.id] != "Vela" } // solo l'indicazione dei quiz BASE
                    .associate { it.name to (questionsByTopic[it.id]?.size ?: 0) }
            )
        }

        /**
         * Carica dall'API la struttura dei quiz e ne calcola i conteggi.
         * Timeout/errori vengono propagati al chiamante.
         */
        suspend fun loadQuizStructureFromApi(
            quizService: QuizService
        ): InitialAppData {
            try {
                Log.d(TAG, "Starting to load quiz structure from API into InitialAppData.")
                // The 12-second limit covers both topic calls, the questions and the aggregates
                // together. A timeout yields null, which becomes an exception.
                val (allQuestions, allTopics, countByTopicDto) = withTimeoutOrNull(Config.FIRST_LAUNCH_TIMEOUT_MS) {
                    // Se il primo getAllTopics restituisce una lista vuota, si riprova UNA volta.
                    var topics = quizService.getAllTopics()
                    if (topics.isEmpty()) {
                        topics = quizService.getAllTopics()
                    }
                    val questions = quizService.getAllQuestions()
                    // Aggregati opzionali: se non disponibili, fromData ricava i conteggi
                    // dalle domande appena scaricate.
                    val aggregates = try { quizService.getQuestionAggregatesByTopic() } catch (_: Exception) { null }
                    Triple(questions, topics, aggregates)
                } ?: throw Exception("Timeout durante il caricamento iniziale dei quiz.")

                // An empty question list is an error here, even though fromData would return all
                // zeros.
                if (allQuestions.isEmpty()) {
                    throw Exception("Nessuna domanda scaricata dal server.")
                }
                Log.d(TAG, "Quiz structure loaded from API. Questions: ${allQuestions.size}, Topics: ${allTopics.size}")

                // Preload opzionale della modalità Carteggio nella cache di RestQuizService.
                // NON bloccante: un errore viene solo registrato.
                if (quizService is RestQuizService) {
                    // Failures in this block are only logged, so the counts are still returned.
                    try {
                        quizService.getCartographyAllQuestions()
                        quizService.getCartographyTopics()
                        Log.d(TAG, "Carteggio preloaded in in-memory cache successfully.")
                    } catch (e: Exception) {
                        Log.w(TAG, "Preload carteggio non bloccante: ${e.message}")
                    }
                }

                return fromData(allQuestions, allTopics, countByTopicDto)

            } catch (e: Exception) {
                // Errors are logged and rethrown unchanged, so the caller decides how to recover.
                Log.e(TAG, "Error loading quiz structure: ${e.message}", e)
                throw e
            }
        }
    }
}
