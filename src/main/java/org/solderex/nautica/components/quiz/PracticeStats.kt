/*
 * Holds practice-session counters, each defaulting to zero when omitted.
 */
package org.solderex.nautica.components.quiz

data class PracticeStats(
    val answered: Int = 0,
    val correct: Int = 0,
    val errors: Int= 0,
    val errorIndex:Int = 0,
    val total: Int = 0,
)
