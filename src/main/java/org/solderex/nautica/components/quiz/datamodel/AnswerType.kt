/*
 * The two answer formats a question can take.
 */
package org.solderex.nautica.components.quiz.datamodel

enum class AnswerType {
    MULTIPLE_CHOICE,
    TRUE_FALSE
}
