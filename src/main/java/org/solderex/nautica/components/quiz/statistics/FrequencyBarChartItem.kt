/*
 * Pairs a text label with an integer count, and the data class gives value equality.
 */
package org.solderex.nautica.components.quiz.statistics

data class FrequencyBarChartItem(val label: String, val count: Int)
