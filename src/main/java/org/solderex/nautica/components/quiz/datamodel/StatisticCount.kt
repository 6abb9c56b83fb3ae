/*
 * Pairs a topic id and its category and topic names with a total count.
 */
package org.solderex.nautica.components.quiz.datamodel

data class StatisticCount(
    val topicId: Int,
    val categoryName: String,
    val topicName: String,
    val total: Int,
)
