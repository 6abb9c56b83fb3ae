/*
 * Persists quiz progress in one private SharedPreferences file under caller-chosen keys. It stores
 * per-question correctness as "id:boolean" strings, exam history as a JSON list, an error index
 * and a set of reviewed question ids. The error index and reviewed ids use keys built by appending
 * "_error_index" or "_reviewed_progress" to the base key, which lets clearResults wipe all three
 * entries at once. Each write first reads the current value, then stores the whole merged
 * collection back.
 */
package org.solderex.nautica.components.quiz.datamodel

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.solderex.nautica.components.quiz.statistics.ExamResult

class LocalStoreStatisticsRepository(context: Context) : StoreStatisticsRepository {
    private val prefs = context.getSharedPreferences("seen_questions_results", Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true // Ignora campi non definiti nella classe
    }

    /**
     * The whole set is rebuilt and replaced, so answering the same id again overwrites its earlier
     * result: stored {3:false} plus (3, true) leaves only "3:true".
     */
    override suspend fun addAnsweredResult(key: String, questionId: Int, isCorrect: Boolean) {
        val currentResults = getAnsweredResults(key).toMutableMap()
        currentResults[questionId] = isCorrect
        // Salva come Set di Stringhe nel formato "id:boolean"
        val stringSet = currentResults.map { "${it.key}:${it.value}" }.toSet()
        prefs.edit {
            putStringSet(key, stringSet)
        }
    }



    /**
     * Entries that don't split into exactly two parts on ":" or whose id isn't an integer are
     * dropped. A value other than "true" (case ignored) reads as false.
     */
    override suspend fun getAnsweredResults(key: String): Map<Int, Boolean> = try {
        prefs.getStringSet(key, emptySet<String>())
            ?.mapNotNull {
                val parts = it.split(":")
                if (parts.size == 2) {
                    parts[0].toIntOrNull()?.to(parts[1].toBoolean())
                } else null
            }?.toMap() ?: emptyMap()
    } catch (e: Exception) {
        println("Errore durante il recupero dei risultati: ${e.message}")
        emptyMap()
    }

    override fun clearSeenQuestions(key: String) {
        prefs.edit { remove(key) }
    }

    /**
     * A missing or empty string, or JSON that fails to decode, gives an empty list instead of an
     * exception.
     */
    override fun getExamResults(key: String): List<ExamResult> = try {
        val encodedResults = prefs.getString(key, null)
        if (!encodedResults.isNullOrEmpty()) {
            try {
                // Prova a decodificare come lista
                json.decodeFromString(ListSerializer(ExamResult.serializer()), encodedResults)
            } catch (e: Exception) {
                println("Errore durante il recupero dei risultati esami: ${e.message}")
                emptyList()
            }
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        println("Errore durante il recupero dei risultati esami: ${e.message}")
        emptyList()
    }

    override fun saveExamResult(key: String, result: ExamResult) {
        val currentResults = getExamResults(key).toMutableList()
        // Inserting at index 0 keeps the history ordered newest first.
        currentResults.add(0, result) // Aggiungi il nuovo risultato all'inizio della lista

        // Serializza la lista completa
        val encodedResults = json.encodeToString(ListSerializer(ExamResult.serializer()), currentResults)

        prefs.edit { putString(key, encodedResults).apply() }
    }

    override fun clearExamResults(key: String) {
        prefs.edit { remove(key).apply() }
    }

    /**
     * Only ids whose latest stored answer is false are returned.
     */
    override suspend fun getWrongAnswerIds(key: String): List<Int> =
        getAnsweredResults(key).filterValues { !it }.keys.toList()

    override suspend fun getErrorIndex(key: String): Int =
        prefs.getInt("${key}_error_index", 0)

    override suspend fun saveErrorIndex(key: String, index: Int) {
        prefs.edit {
            putInt("${key}_error_index", index)
        }
    }

    /**
     * Removes the answered results stored under the key itself, its error index and its reviewed
     * progress, and nothing else.
     */
    override suspend fun clearResults(key: String) {
        prefs.edit {
            remove(key)
            remove("${key}_error_index")
            remove("${key}_reviewed_progress")
            apply()
        }
    }

    override suspend fun markQuestionsAsReviewed(key: String, ids: List<Int>) {
        val reviewedKey = "${key}_reviewed_progress"
        // The set from getStringSet is copied before being changed, as Android requires. Ids
        // already present collapse, so marking the same id twice stores it once.
        val current = prefs.getStringSet(reviewedKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        ids.forEach { current.add(it.toString()) }
        prefs.edit { putStringSet(reviewedKey, current) }
    }

    /**
     * Stored entries that don't parse as integers are skipped.
     */
    override suspend fun getReviewedQuestionIds(key: String): Set<Int> {
        val reviewedKey = "${key}_reviewed_progress"
        return prefs.getStringSet(reviewedKey, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet() ?: emptySet()
    }

    override suspend fun clearReviewedProgress(key: String) {
        val reviewedKey = "${key}_reviewed_progress"
        prefs.edit { remove(reviewedKey) }
    }
}
