/*
 * Draws a donut chart of item counts with the grand total in its centre, followed by a two-column
 * legend. It sums the counts and shows a message instead of a chart when the sum is zero.
 * Otherwise each count becomes a percentage share, one arc per item is drawn inside a bordered
 * box, and each legend row pairs a colour swatch with the label, count and rounded percentage.
 * Arcs and legend rows pick colours from `colors` by the same list index, and fall back to gray
 * when an index has no colour, so each slice matches its legend entry. The legend Column is
 * emitted after the chart Box rather than inside it, so the caller's layout decides where it sits.
 */
package org.solderex.nautica.components.quiz.statistics

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import org.solderex.nautica.ui.theme.generateRandomPastelDonutColors

@Composable
fun DonutChart(
    chartData: List<FrequencyBarChartItem>,
    modifier: Modifier = Modifier,
    innerRadius: Dp = 40.dp,
    donutThickness: Dp = 20.dp,
    colors: List<Color> = generateRandomPastelDonutColors(chartData.size),
    gapAngle: Float = 2f
) {
    val totalItems = chartData.sumOf { it.count }

    // A zero sum comes from an empty list or from all counts being zero; returning here keeps the
    // percentage division below from ever dividing by zero.
    if (totalItems == 0) {
        Text(
            text = "Nessun dato da visualizzare per questo grafico.",
            modifier = modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }

    // Each item is paired with its share of 100, so counts 3 and 1 give 75 and 25.
    val calculatedPercentages = chartData.map { item ->
        val percentage = (item.count.toFloat() / totalItems.toFloat()) * 100f
        Pair(item, percentage)
    }

    // Surface at 40% alpha composited over black at 40% alpha gives a darkened, opaque-ish surface
    // tone for the chart background.
    val chartContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f).compositeOver(Color.Black.copy(alpha = 0.4f))


    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(250.dp)
            .padding(6.dp)
            .background(
                chartContainerColor,
                MaterialTheme.shapes.medium
            )
            .border(
                1.dp,
                MaterialTheme.colorScheme.outline,
                MaterialTheme.shapes.medium
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            val canvasWidth = size.width
            val canvasHeight = size.height
            val centerOffset = Offset(canvasWidth / 2f, canvasHeight / 2f)

            // Half the shorter canvas side is the largest radius that stays inside the canvas.
            val maxRadius = min(canvasWidth, canvasHeight) / 2f

            val innerRadiusPx = innerRadius.toPx()
            val thicknessPx = donutThickness.toPx()

            // Clamp the ring so it fits inside the canvas
            val outerRadiusPx = min(innerRadiusPx + thicknessPx, maxRadius)
            // When the outer radius was capped, the inner radius shrinks so the thickness is kept:
            // with a 100px shorter side, maxRadius is 50, so inner 40 plus thickness 20 caps outer
            // at 50, giving inner 30 and a stroke of 20.
            val finalInnerRadiusPx = min(innerRadiusPx, outerRadiusPx - thicknessPx.coerceAtLeast(0f))
            val finalStrokeWidthPx = outerRadiusPx - finalInnerRadiusPx

            // drawArc centres the stroke on the outline of the arc bounds, so they are the square
            // around the ring's middle circle: the stroke then spans finalInnerRadiusPx..outerRadiusPx.
            val arcRadiusPx = outerRadiusPx - finalStrokeWidthPx / 2f
            val arcSize = Size(arcRadiusPx * 2, arcRadiusPx * 2)
            val topLeft = Offset(
                centerOffset.x - arcRadiusPx,
                centerOffset.y - arcRadiusPx
            )

            // Compose measures arc angles clockwise from 3 o'clock, so 270 starts the first slice
            // at 12 o'clock.
            var startAngle = 270f
            // A closed ring of n slices has n gaps, one after each slice, while a single slice
            // gets the full 360 with no gap; for example, 4 items with gapAngle 2 leave 352
            // degrees to share.
            val totalGapAngle = (if (calculatedPercentages.size > 1) calculatedPercentages.size else 0) * gapAngle
            val totalAngle = 360f - totalGapAngle

            calculatedPercentages.forEachIndexed { index, item ->
                val percentage = item.second
                // A 25% item among those 4 sweeps 0.25 × 352 = 88 degrees.
                val angle = percentage / 100f * totalAngle

                drawArc(
                    color = colors.getOrElse(index) { Color.Gray },
                    startAngle = startAngle,
                    sweepAngle = angle,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = finalStrokeWidthPx)
                )

                // The next slice starts after this sweep plus one gap; after the last slice this
                // lands back at the start, less nothing, since the gaps were reserved in
                // totalAngle.
                startAngle += angle + gapAngle
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Totale",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // Shows the summed count as a whole number under the label.
            Text(
                text = totalItems.toString(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    // The legend lists items in the same order as the arcs.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            // Rounds half the item count up, so 5 items give 3 rows on the left and 2 on the
            // right, and 1 item gives a single left column.
            val itemsPerColumn = (calculatedPercentages.size + 1) / 2

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // take keeps the original positions, so index here is already the item's index in
                // the full list and selects the same colour as its arc.
                calculatedPercentages.take(itemsPerColumn).forEachIndexed { index, (item, percentage) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .background(colors.getOrElse(index) { Color.Gray }, RoundedCornerShape(2.dp))
                        )
                        Spacer(Modifier.width(8.dp))
                        // Percentages are rounded one by one, so they need not add to 100; three
                        // equal items each show 33%.
                        Text(
                            text = "${item.label}: ${item.count} (${percentage.roundToInt()}%)",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // The right column is emitted only when items remain after the left column.
            if (calculatedPercentages.size > itemsPerColumn) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // After drop, index restarts at zero, so itemsPerColumn is added back to reach
                    // the colour used for this item's arc.
                    calculatedPercentages.drop(itemsPerColumn).forEachIndexed { index, (item, percentage) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(12.dp)
                                    .background(colors.getOrElse(itemsPerColumn + index) { Color.Gray }, RoundedCornerShape(2.dp))
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "${item.label}: ${item.count} (${percentage.roundToInt()}%)",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}
