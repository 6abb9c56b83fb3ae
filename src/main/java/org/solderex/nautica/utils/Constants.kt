/*
 * Size factors, between 0 and 1, for the exam result dialog.
 */
package org.solderex.nautica.utils

val EXAM_RESULT_DIALOG_WIDTH_BASE = 0.9f
val EXAM_RESULT_DIALOG_HEIGHT_BASE = 0.8f
val EXAM_RESULT_DIALOG_WIDTH_SAILING = 0.8f
val EXAM_RESULT_DIALOG_HEIGHT_SAILING = 0.6f
