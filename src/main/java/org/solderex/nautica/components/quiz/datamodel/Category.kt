package org.solderex.nautica.components.quiz.datamodel

/**
 * A quiz category: the card quizzes (QuizType) and the cartography exercises (ChartType).
 * Sealed, so a when over it needs no else branch.
 */
sealed interface Category {
    val displayName: String
    val key: String
}
