/*
 * Same four fields as StatisticCount, made serializable through kotlinx.serialization's generated
 * serializer.
 */
package org.solderex.nautica.components.quiz.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class StatisticCountDto(
    val topicId: Int,
    val categoryName: String,
    val topicName: String,
    val total: Int,
)
