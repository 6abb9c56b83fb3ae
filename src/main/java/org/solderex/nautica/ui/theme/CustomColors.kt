package org.solderex.nautica.ui.theme

import androidx.compose.ui.graphics.Color

/*
 * Semantic color holder for exam-specific visual states.
 */
data class CustomColors(
  /* Semantic color for passed exams (success state). */
  val passedExam: Color,

  /* Semantic color for failed exams (failure state). */
  val failedExam: Color,

  /* List of colors for passed-level donut segments. */
  val passedExamDonutColors: List<Color>,

  /* List of colors for failed-level donut segments. */
  val failedExamDonutColors: List<Color>
)
