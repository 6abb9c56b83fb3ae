/*
 * Lists the three modes a quiz can run in.
 */
package org.solderex.nautica.components.quiz.datamodel

enum class QuizMode {
    SINGLE_QUESTION,
    EXAM,
    REVIEW
}
