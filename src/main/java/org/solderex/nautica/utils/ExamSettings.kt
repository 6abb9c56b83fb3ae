package org.solderex.nautica.utils

/**
 * examResultDialogWidth and examResultDialogHeight take the Constants factors, which lie between 0
 * and 1.
 */
data class ExamSettings(
    val maxTimeMillis: Long,
    val maxErrorsAllowed: Int,
    val examResultDialogWidth: Float,
    val examResultDialogHeight: Float
)
