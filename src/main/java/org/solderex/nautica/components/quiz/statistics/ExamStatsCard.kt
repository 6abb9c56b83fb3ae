package org.solderex.nautica.components.quiz.statistics

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.solderex.nautica.components.quiz.datamodel.Category
import org.solderex.nautica.ui.theme.customColors

/**
 * Stateless summary card: the three expansion flags come from the caller and are toggled only
 * through their callbacks, so any combination of sections can be open at once. The summary counts
 * come from stats, while the charts are built from history.
 */
@Composable
fun ExamStatsCard(
    title: String,
    stats: ExamCategoryStats,
    quizType: Category, // Used to get quiz settings like maxErrorsAllowed
    history: List<ExamResult>,
    isMacroExpanded: Boolean,
    onMacroToggle: () -> Unit,
    isPassedExpanded: Boolean,
    onPassedToggle: () -> Unit,
    isFailedExpanded: Boolean,
    onFailedToggle: () -> Unit,
    onReset: (() -> Unit)? = null
) {
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        border =
            BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) lets the title take the remaining width and keeps the icon pinned to
                // the end of the row.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The reset icon is drawn only when a callback is supplied, so callers pass null
                // to make the card read-only.
                if (onReset != null) {
                    IconButton(onClick = onReset, modifier = Modifier.size(32.dp)) {
                        Icon(
                            imageVector = Icons.Outlined.DeleteOutline,
                            contentDescription = "Azzera statistiche per $title",
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            HorizontalDivider(
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
            )

            // With no sessions, the empty-state message replaces the summary row, the charts and
            // the topic list together.
            if (stats.totalSessions == 0) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                ) {
                    EmptyStateMessage(
                        mainText = "Nessun Esame Simulato",
                        detailText =
                            "Completa una simulazione per sbloccare le tue statistiche personalizzate e riconoscere le tue aree di forza.",
                    )
                }
            } else {
                // Summary Row for "Svolti", "Superati", "Falliti"
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DetailClickableCard(
                        label = "Svolti",
                        value = stats.totalSessions.toString(),
                        description = "Simulazioni",
                        onClick = onMacroToggle,
                        isSelected = isMacroExpanded,
                        modifier = Modifier.weight(1f),
                        backgroundColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f), // Use theme color
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer, // Use theme color
                    )
                    DetailClickableCard(
                        label = "Superati",
                        value = stats.passedSessions.toString(), // Using passedSessions
                        description = "${stats.getPassedPercentage().roundToInt()}% del tot.",
                        onClick = onPassedToggle,
                        isSelected = isPassedExpanded,
                        modifier = Modifier.weight(1f),
                        backgroundColor = Color(0xFFE8F5E9),
                        contentColor = Color(0xFF1B5E20),
                    )
                    DetailClickableCard(
                        label = "Falliti",
                        value = stats.failedSessions.toString(), // Using failedSessions
                        description = "${stats.getFailedPercentage().roundToInt()}% del tot.",
                        onClick = onFailedToggle,
                        isSelected = isFailedExpanded,
                        modifier = Modifier.weight(1f),
                        backgroundColor = Color(0xFFFFEBEE),
                        contentColor = Color(0xFFB71C1C),
                    )
                }

                // Sorting by timestamp makes the bar labels 1..n chronological, with the oldest
                // exam first, whatever order the history list arrives in.
                val chartBarData =
                    history
                        .sortedBy { it.dateCompleted }
                        .map { it.toBarChartItemData() }

                // Section for "Total Exams" details (Bar Chart and Averages)
                AnimatedVisibility(
                    visible = isMacroExpanded,
                    enter = expandVertically(),
                    exit = shrinkVertically(),
                ) {
                    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.Top) {
                        Text(
                            "Andamento Generale (Errori per esame):",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // maxErrorsAllowed appears only in the legend text below the chart. No
                        // limit line is drawn.
                        BarChartItemDataList(
                            chartBarData,
                            org.solderex.nautica.utils.ExamConstants
                                .getSettingsForCategory(quizType)
                                .maxErrorsAllowed, // Get max allowed errors
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text("Medie Generali", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(4.dp))
                        PercentageStatSplitRow(
                            stats.averageScorePercentage,
                            "Media delle percentuali di punteggio per tutti gli esami",
                        )
                    }
                }

                // Section for "Passed Exams" details
                AnimatedVisibility(
                    visible = isPassedExpanded,
                    enter = expandVertically(),
                    exit = shrinkVertically(),
                ) {
                    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.Top) {
                        Text(
                            "Dettagli Esami Superati:",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        DonutChart(
                            chartData =
                                aggregatePassedExamsByErrors(
                                    // Use data from passed exams
                                    history,
                                    org.solderex.nautica.utils.ExamConstants
                                        .getSettingsForCategory(quizType)
                                        .maxErrorsAllowed,
                                ),
                            colors = MaterialTheme.customColors.passedExamDonutColors,
                        )
                    }
                }

                AnimatedVisibility(
                    visible = isFailedExpanded,
                    enter = expandVertically(),
                    exit = shrinkVertically(),
                ) {
                    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.Top) {
                        Text(
                            "Dettagli Esami Falliti:",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        DonutChart(
                            chartData =
                                aggregateFailedExamsByErrors(
                                    // Use data from failed exams
                                    history,
                                    org.solderex.nautica.utils.ExamConstants
                                        .getSettingsForCategory(quizType)
                                        .maxErrorsAllowed,
                                ),
                            colors = MaterialTheme.customColors.failedExamDonutColors,
                        )
                    }
                }

                // The topic list is shown regardless of which sections are expanded.
                if (!stats.topicsWithMostErrors.isNullOrEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "Argomenti da Ripassare:",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    stats.topicsWithMostErrors?.forEach { topic ->
                        Text(
                            "\u2022 ${topic.topicName} (${topic.errorCount} errori)",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                } else if (stats.totalSessions > 0 && !isMacroExpanded && !isPassedExpanded && !isFailedExpanded) {
                    // If no topics and some attempts, but no card is expanded
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Nessun argomento specifico da ripassare al momento.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } // End of else for totalSessions == 0
        }
    }
}

/**
 * One of three equal-width summary tiles. Selection is shown through a thicker border and a fuller
 * background, never through layout changes.
 */
@Composable
private fun DetailClickableCard(
    label: String,
    value: String,
    description: String,
    onClick: () -> Unit,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    val shape = RoundedCornerShape(12.dp)
    val border =
        if (isSelected) {
            // A 2dp border drawn in the content colour marks the tile whose section is open.
            BorderStroke(2.dp, contentColor)
        } else {
            BorderStroke(1.dp, contentColor.copy(alpha = 0.2f))
        }

    // Unselected tiles halve the background alpha. For an opaque colour such as the green tile,
    // alpha goes from 1.0 to 0.5.
    val actualBackgroundColor = if (isSelected) backgroundColor else backgroundColor.copy(alpha = 0.5f)

    Surface(
        modifier = modifier,
        shape = shape,
        color = actualBackgroundColor,
        onClick = onClick,
        border = border,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(text = value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = contentColor)
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = contentColor.copy(alpha = 0.9f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
            )
            // Tiles get a third of the row each, so the description is kept to one ellipsized line
            // to keep the tiles the same height.
            Text(
                description,
                style = MaterialTheme.typography.labelSmall,
                color = contentColor.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Extension function to map an `ExamResult` to a `BarChartItemData`.
 * This converts exam-specific data into a format suitable for the chart.
 *
 * @receiver The `ExamResult` object containing simulation details.
 * @return A `BarChartItemData` instance representing the correct and incorrect answers for the bar chart.
 */
fun ExamResult.toBarChartItemData(): BarChartItemData =
    BarChartItemData(
        positiveValue = correctCount,
        negativeValue = finalIncorrectCount,
        totalValue = totalQuestions,
        isPassed = passed,
    )

/**
 * Draws a horizontally scrolling pair of bars per exam: green for correct answers and red for
 * finalIncorrectCount.
 */
@Composable
fun BarChartItemDataList(
    chartData: List<BarChartItemData>,
    maxErrorsAllowed: Int,
    modifier: Modifier = Modifier,
) {
    // Theme colors
    val correctBarColor = MaterialTheme.customColors.passedExam // Green
    val incorrectBarColor = MaterialTheme.customColors.failedExam // Red
    val labelColor = MaterialTheme.colorScheme.onSurface

    // An empty history shows a text placeholder instead of an empty bordered chart box.
    if (chartData.isEmpty()) {
        Text(
            "Nessun dato per il grafico.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }

    // Every bar is scaled against the largest totalValue in the list, so bar heights can be
    // compared across exams. For example, with a largest total of 30 and 24 correct, the ratio is
    // 0.8 and the green bar is 112dp of the 140dp area. The ?: 1 fallback never applies here
    // because an empty list has already returned.
    val maxItemValue = chartData.maxOfOrNull { it.totalValue } ?: 1

    // Calculate chart dimensions
    val chartHeight = 140.dp
    val reservedRowHeight = 50.dp
    val verticalPaddingForBarChartContent = 8.dp
    val horizontalSpacing = 6.dp

    Column(modifier = modifier.fillMaxWidth()) {
        Spacer(modifier = Modifier.height(4.dp))

        // Total height for the chart area (background and border)
        val totalChartAreaHeight = 90.dp + chartHeight

        LazyRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(totalChartAreaHeight) // Apply calculated height
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                        RoundedCornerShape(12.dp),
                    ).border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                        RoundedCornerShape(12.dp),
                    ).padding(horizontal = 10.dp, vertical = verticalPaddingForBarChartContent),
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalAlignment = Alignment.Bottom,
            contentPadding = PaddingValues(horizontal = 2.dp),
        ) {
            // Both bars in an item share a 10dp width, with 4dp between them and 6dp between
            // items.
            itemsIndexed(chartData) { index, itemData ->
                val barWidth = 10.dp // Rectangular bars
                Column(
                    modifier = Modifier.height(reservedRowHeight + chartHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Bottom,
                ) {
                    // Bar container
                    Row(
                        modifier = Modifier.height(chartHeight),
                        horizontalArrangement = Arrangement.spacedBy(4.dp), // Space between the two bars
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Green bar
                        BarSegment(
                            width = barWidth,
                            heightRatio = itemData.positiveValue / maxItemValue.toFloat(),
                            color = correctBarColor,
                            actualChartHeight = chartHeight,
                        )

                        // Red bar
                        BarSegment(
                            width = barWidth,
                            heightRatio = itemData.negativeValue / maxItemValue.toFloat(),
                            color = incorrectBarColor,
                            actualChartHeight = chartHeight,
                        )
                    }
                    // The label is the position in the sorted list, not an exam id.
                    Text(
                        "${index + 1}",
                        style = MaterialTheme.typography.labelSmall,
                        color = labelColor,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(6.dp)) // Space between chart and legend
        Text(
            "Verde: risposte corrette, Rosso: errori totali. Limite errore: $maxErrorsAllowed.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

/**
 * Bottom-anchored bar whose height is actualChartHeight scaled by heightRatio, with only the top
 * corners rounded.
 */
@Composable
fun BarSegment(
    width: Dp,
    heightRatio: Float,
    color: Color,
    actualChartHeight: Dp,
) {
    Box(
        modifier =
            Modifier
                .width(width)
                .height(actualChartHeight * heightRatio)
                .background(
                    color,
                    shape = RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp),
                ).clipToBounds(),
    )
}

/**
 * Aggregates data for "Exams Passed" by frequency of the total number of errors made.
 * This function groups exams that were successfully passed by the number of errors made during that exam.
 *
 * @param examResults The complete list of all `ExamResult` from simulations.
 * @param maxErrorsAllowed The maximum number of errors allowed by the exam. This is used to define
 * the range of X-axis values (from 0 to maxErrorsAllowed).
 * @return A list of `FrequencyBarChartItem`.Each item represents, for example, the number of passed exams
 * with '0 errors', '1 error', '2 errors', etc. up to 'maxErrorsAllowed'.
 */
fun aggregatePassedExamsByErrors(
    examResults: List<ExamResult>,
    maxErrorsAllowed: Int,
): List<FrequencyBarChartItem> {
    // Only error counts from 0 to maxErrorsAllowed become entries, so a passed exam whose
    // finalIncorrectCount falls outside that range is counted in errorCounts but not shown.
    val passedExams = examResults.filter { it.passed }
    // Counts how many exams were passed with N errors
    val errorCounts =
        passedExams
            .groupingBy { it.finalIncorrectCount }
            .eachCount()

    // Creates an entry for every possible error value, from 0 to maxErrorsAllowed.
    // X-axis (category) is "Errors", number of exams is the value.
    return (0..maxErrorsAllowed).map { errorsOnX ->
        FrequencyBarChartItem(
            label = if (errorsOnX == 1) "1 Errore" else "$errorsOnX Errori",
            count = errorCounts[errorsOnX] ?: 0, // Number of exams that ended with 'errorsOnX' total errors
        )
    }
}

/**
 * Aggregates data for "Exams Failed" by frequency of the total number of errors made.
 * This function groups failed exams by the number of errors made during that simulation.
 *
 * @param examResults The complete list of all `ExamResult` from simulations.
 * @param maxErrorsAllowed The maximum number of errors allowed by the exam. Used to define
 * the starting point for the X-axis (exams fail if errors > maxErrorsAllowed).
 * @return A list of `FrequencyBarChartItem`. Each item represents, for example, the number of failed exams
 * with 'N errors', where N > maxErrorsAllowed.
 */
fun aggregateFailedExamsByErrors(
    examResults: List<ExamResult>,
    maxErrorsAllowed: Int,
): List<FrequencyBarChartItem> {
    // Any result with passed false is counted here, whatever its error count, and the range below
    // then decides which counts are shown.
    val failedExams = examResults.filter { !it.passed }
    // Counts how many exams were failed with N errors
    val errorCounts =
        failedExams
            .groupingBy { it.finalIncorrectCount }
            .eachCount()

    // With no failed exams, the donut gets no entries instead of a run of zero-valued ones.
    if (errorCounts.isEmpty()) return emptyList()

    // For failed exams, let's show the distribution of errors starting from maxErrorsAllowed + 1
    val minErrors = maxErrorsAllowed + 1
    // errorCounts is non-empty at this point, so the fallback is never used. If every failed exam
    // has at most maxErrorsAllowed errors, maxErrorsFound is below minErrors, the range is empty
    // and an empty list is returned.
    val maxErrorsFound = errorCounts.keys.maxOrNull() ?: minErrors

    // Gaps are filled with zero counts. For example, with maxErrorsAllowed 4 and failures at 6 and
    // 9 errors, entries run from 5 to 9, and 5, 7 and 8 have value 0. The "1 Errore" label can
    // only appear here when maxErrorsAllowed is 0.
    return (minErrors..maxErrorsFound).map { errorsOnX ->
        FrequencyBarChartItem(
            label = if (errorsOnX == 1) "1 Errore" else "$errorsOnX Errori",
            count = errorCounts[errorsOnX] ?: 0,
        )
    }
}
