/*
 * Defines the three quiz practice modes, each with a fixed Italian display label. Random carries
 * answered and total counts, Exam carries category, time limit and error limit, and ByTopic
 * carries nothing.
 */
package org.solderex.nautica.components.quiz.datamodel

sealed class PracticeMode(val displayName: String) {
        // Pratica su domande casuali
        data class Random(val answered: Int, val total: Int) : PracticeMode("Pratica Random")

        // Pratica per argomento
        data object ByTopic : PracticeMode("Pratica per Argomento")
        // Simulazione Esame
        data class Exam(
            val category: Category,
            val maxTimeMillis: Long,

            val maxErrorsAllowed: Int
        ) : PracticeMode("Modalità Esame")
    }
