package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single step in a structured explanation for a question.
 *
 * @param stepNumber The 1-based order of this step.
 * @param title Optional short title for the step.
 * @param text Human-readable description of this step.
 * @param stepImageName Optional image name for this step, serialized as `step_image_name`.
 */
@Serializable
data class ExplanationStep(
    val stepNumber: Int = 1,
    val title: String? = null,
    val text: String,
    @SerialName("step_image_name")
    val stepImageName: String? = null,
)
