/*
 * Holds a topic name paired with its error count as an immutable value.
 */
package org.solderex.nautica.components.quiz.statistics

data class TopicErrorCount(val topicName: String, val errorCount: Int)
