/*
 * Renders one column of the exam statistics bar chart, shaped as a composable taking a lazy item
 * scope and an index so it can serve as lazy list item content. For the item at that index it
 * draws a pair of bottom-aligned bars for correct and error counts, each scaled against
 * maxQuestionsInAnyExam. Below the bars come a pass or fail icon, an error count, and finally a
 * 1-based exam number. Colours and sizes are fixed at construction and shared by every index.
 */
package org.solderex.nautica.components.quiz.statistics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each instance holds the whole list and serves every index, so changed data or colours need a new
 * instance.
 */
class BarChartItemContent(
    private val items: List<BarChartItemData>,
    private val barCorrectColor: Color,
    private val barErrorColor: Color,
    private val barGroupWidth: Dp,
    private val actualChartHeight: Dp,
    private val maxQuestionsInAnyExam: Int,
    private val iconTextColor: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException when index falls outside items, so the caller's item
        // count must match the list size.
        val data = items[index]
        val passed = data.isPassed
        Column(modifier = Modifier.width(barGroupWidth), horizontalAlignment = Alignment.CenterHorizontally) {
            val barSpaceWidth = 1.dp

            val tallerBarWidth = 22.dp
            val shorterBarWidth = 4.dp

            // The addition order differs only to mirror the bar order; both branches give 22 + 4 =
            // 26 dp.
            val combinedBarsActualWidth = if (data.positiveValue >= data.negativeValue) {
                tallerBarWidth + shorterBarWidth // Positive is taller/left
            } else {
                shorterBarWidth + tallerBarWidth // Negative is taller/left
            }
            // Adds the single 1 dp gap that spacedBy puts between the two bars, giving 26 + 1 = 27
            // dp.
            val combinedBarsRequiredWidth = combinedBarsActualWidth + barSpaceWidth

            Row(modifier = Modifier
                .width(combinedBarsRequiredWidth)
                .height(actualChartHeight) // Give the container full actual chart height
                .align(Alignment.CenterHorizontally), // Center the combined bars container within this Column
                horizontalArrangement = Arrangement.spacedBy(barSpaceWidth),
                verticalAlignment = Alignment.Bottom) {
                // Whichever count is larger gets the 22 dp bar, drawn first, and ties go to
                // correct answers. Example: 18 correct, 3 errors and maxQuestionsInAnyExam 30 give
                // a wide correct bar with ratio 0.6 and a narrow error bar with ratio 0.1. Float
                // division by zero yields Infinity or NaN rather than throwing, so
                // maxQuestionsInAnyExam should be positive.
                if (data.positiveValue >= data.negativeValue) { // Positive is taller/left
                    val barHeightPercentage = data.positiveValue.toFloat() / maxQuestionsInAnyExam
                    BarSegment(width = tallerBarWidth, heightRatio = barHeightPercentage, color = barCorrectColor, actualChartHeight = actualChartHeight)
                    val negBarHeightPercentage = data.negativeValue.toFloat() / maxQuestionsInAnyExam
                    BarSegment(width = shorterBarWidth, heightRatio = negBarHeightPercentage, color = barErrorColor, actualChartHeight = actualChartHeight)
                } else { // Negative is taller/left
                    val negBarHeightPercentage = data.negativeValue.toFloat() / maxQuestionsInAnyExam
                    BarSegment(width = tallerBarWidth, heightRatio = negBarHeightPercentage, color = barErrorColor, actualChartHeight = actualChartHeight)
                    val posBarHeightPercentage = data.positiveValue.toFloat() / maxQuestionsInAnyExam
                    BarSegment(width = shorterBarWidth, heightRatio = posBarHeightPercentage, color = barCorrectColor, actualChartHeight = actualChartHeight)
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Tint and description follow isPassed alone, not the bar counts.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Assignment, // Generic exam icon
                    contentDescription = if (passed) "Superato" else "Fallito",
                    tint = if (passed) barCorrectColor else barErrorColor,
                    modifier = Modifier.size(20.dp)
                )
                // Picks the Italian singular or plural: 1 gives "1 errore", while 0 or 2 give "0
                // errori" or "2 errori".
                Text(
                    text = "${data.negativeValue} error${if (data.negativeValue == 1) "e" else "i"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = iconTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(modifier = Modifier.height(2.dp))

            // Label at the bottom
            Text(
                text = "#${index + 1}", // Show exam number (1-based)
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
