package org.solderex.nautica.components.quiz.datamodel

/**
 * Each key repeats its constant's name, as in QuizType.
 */
enum class ChartType(override val displayName: String, override val key: String) : Category {
    LIMITED("Carteggio entro 12 miglia", "LIMITED"),
    UNLIMITED("Carteggio senza limiti", "UNLIMITED")
}
