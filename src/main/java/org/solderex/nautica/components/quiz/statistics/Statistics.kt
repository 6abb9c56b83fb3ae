/*
 * Holds quiz answer counts and the percentage of correct answers.
 */
package org.solderex.nautica.components.quiz.statistics

data class Statistics(
    val answered: Int = 0,
    val total: Int = 0,
    val correct: Int = 0,
    val incorrect: Int = 0
) {
    /**
     * Divides by answered, not total: 3 correct of 4 answered gives 75; zero answered gives 0.
     */
    val correctPercentage: Float
        get() = if (answered > 0) (correct.toFloat() / answered) * 100f else 0f
}
