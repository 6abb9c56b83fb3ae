package org.solderex.nautica.utils

/**
 * examResultDialogWith and examResultDialogHeight take the Constants factors, which lie between 0
 * and 1.
 */
data class ExamSettings(
    val maxTimeSeconds: Long,
    val maxErrorsAllowed: Int,
    val examResultDialogWith: Float,
    val examResultDialogHeight: Float
)
