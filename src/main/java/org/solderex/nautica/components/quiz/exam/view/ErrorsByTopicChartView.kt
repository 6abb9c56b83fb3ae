/*
 * Renders a per-topic results chart. Each topic with at least one question gets a row holding its
 * name, a bar with one fixed-width colored section per question (correct ones first), and a
 * "correct/total" label. ErrorsByTopicChartView filters the topics and lays out the rows.
 * StackedProgressBar emits one Box per question, and its custom MeasurePolicy places the boxes
 * left to right with gaps, dropping any that would not fit the width it is given.
 */
package org.solderex.nautica.components.quiz.exam.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.solderex.nautica.components.quiz.exam.TopicErrorData
import kotlin.math.roundToInt

@Composable
fun ErrorsByTopicChartView(
    errorData: List<TopicErrorData>
) {
    val correctColor = Color(0xFF4CAF50)
    val incorrectColor = Color(0xFFF44336)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Topics with zero questions are filtered out, so no empty bar or "0/0" label is drawn.
        errorData.filter { it.totalQuestions > 0 }.forEach { data ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The 0.4 and 0.6 weights split the width left after the fixed 8dp spacer between
                // the name and the bar area; the name is end-aligned so it sits against the bar.
                Text(
                    text = data.topicName,
                    modifier = Modifier.weight(0.4f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.End,
                    maxLines = 2
                )

                Spacer(modifier = Modifier.width(8.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .weight(0.6f),
                    horizontalArrangement = Arrangement.Start
                ) {
                    StackedProgressBar(
                        totalSections = data.totalQuestions,
                        correctSections = data.correctCount,
                        correctColor = correctColor,
                        incorrectColor = incorrectColor,
                        sectionWidth = 24.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "${data.correctCount}/${data.totalQuestions}",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
private fun StackedProgressBar(
    modifier: Modifier = Modifier,
    totalSections: Int,
    correctSections: Int,
    correctColor: Color,
    incorrectColor: Color,
    sectionWidth: Dp,
    gapWidth: Dp = 2.dp
) {
    // The policy is rebuilt only when the section count or sizes change; correctSections and the
    // colors affect only the children, not measurement.
    val measurePolicy = remember(totalSections, sectionWidth, gapWidth) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                if (totalSections == 0) return layout(0, 0) {}

                // Rounding to whole pixels keeps every section and gap the same integer width, so
                // contentWidth matches the x positions used during placement.
                val sectionPx = sectionWidth.toPx().roundToInt()
                val gapPx = gapWidth.toPx().roundToInt()

                // Example: 3 sections of 24px with 2px gaps gives 72 + 2*2 = 76px.
                val contentWidth = (totalSections * sectionPx) + 
                    ((totalSections - 1).coerceAtLeast(0) * gapPx)

                // Every child is forced to exactly one section wide and the full height; the
                // height(20.dp) modifier on the Layout keeps maxHeight finite here.
                val childConstraints = Constraints.fixed(
                    width = sectionPx,
                    height = constraints.maxHeight
                )
                
                val placeables = measurables.map { it.measure(childConstraints) }

                // The bar never reports more width than the parent allows; sections past that
                // width are left unplaced below.
                val layoutWidth = contentWidth.coerceAtMost(constraints.maxWidth)

                return layout(layoutWidth, constraints.maxHeight) {
                    var currentX = 0
                    placeables.forEach { placeable ->
                        // Sections that would overflow the available width are skipped
                        if (currentX + placeable.width <= layoutWidth) {
                            placeable.place(x = currentX, y = 0)
                        }
                        // The step advances even for skipped sections, and since currentX only
                        // grows, once one section is skipped all later ones are too. Example:
                        // layoutWidth 100, sectionPx 24, gapPx 2 places sections at x = 0, 26 and
                        // 52, then skips 78 because 78 + 24 > 100.
                        currentX += sectionPx + gapPx
                    }
                }
            }
        }
    }

    Layout(
        content = {
            repeat(totalSections) { index ->
                val sectionColor = if (index < correctSections) correctColor else incorrectColor
                // The Box has no width of its own; the measure policy fixes it to one section, and
                // fillMaxHeight fills the bar's 20dp height.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(sectionColor)
                )
            }
        },
        modifier = modifier
            .height(20.dp)
            .clip(RoundedCornerShape(4.dp)),
        measurePolicy = measurePolicy
    )
}
