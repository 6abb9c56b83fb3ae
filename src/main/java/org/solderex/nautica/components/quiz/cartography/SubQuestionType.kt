/*
 * Serializable enum of the five kinds a SubQuestionDefinition can declare.
 */
package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.Serializable

@Serializable
enum class SubQuestionType {
    NUMERIC_DISTANCE,
    NUMERIC_TIME_SPEED,
    NUMERIC_FUEL,
    COORDINATE_START,
    COORDINATE_END
}
