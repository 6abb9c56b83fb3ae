package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

/**
 * A structured explanation for a question, consisting of ordered steps.
 *
 * @param steps Ordered list of explanation steps in sequence.
 */
@Serializable
data class StructuredExplanation(
    val steps: List<ExplanationStep> = emptyList(),
)
