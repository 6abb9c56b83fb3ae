package org.solderex.nautica.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlin.random.Random

private const val GRADIENT_POWER = 0.5f

/**
 * Genera una lista di colori pastello distribuiti uniformemente sulla ruota colori.
 */
fun generateDistributedPastelColors(count: Int): List<Color> {
  // A zero or negative count returns an empty list before the division by count.
  if (count <= 0) return emptyList()
  return buildList {
    // With count 3, hues are 0, 120 and 240. The last hue is always below 360.
    val step = 360f / count
    repeat(count) { index ->
      val hue = (index * step).coerceIn(0f, 360f)
      add(Color.hsl(hue = hue, saturation = 0.5f, lightness = 0.75f))
    }
  }
}

/**
 * Versione più "random", ma sempre sopra una distribuzione uniforme.
 */
@Composable
fun generateRandomPastelDonutColors(
  count: Int,
  randomSeed: Long = remember { System.currentTimeMillis() }
): List<Color> {
  if (count <= 0) return emptyList()
  return buildList {
    val random = Random(randomSeed)
    val step = 360f / count
    repeat(count) { index ->
      val baseHue = index * step
      // Jitter is under half a step. With count 4, step is 90, so index 1 gets a hue in [90, 135).
      val jitter = random.nextFloat() * (step / 2f)
      val hue = (baseHue + jitter).coerceIn(0f, 360f)
      // nextFloat is clamped, not scaled, so about 35% of draws become 0.35 and 40% become 0.6.
      val saturation = random.nextFloat().coerceIn(0.35f, 0.6f)
      val lightness = random.nextFloat().coerceIn(0.7f, 0.85f)
      add(Color.hsl(hue = hue, saturation = saturation, lightness = lightness))
    }
  }
}

/* Start color of the failed red range (very light red) */
private val StartFailedRed = Color(0xFFFFEEEE)

/* End color of the failed red range (deep red) */
private val EndFailedRed = Color(0xFFD32F2F)

/**
 * Extension to read CustomColors from MaterialTheme.
 * Usage: MaterialTheme.customColors.passedExam
 */
val MaterialTheme.customColors: CustomColors
  @Composable
  get() = LocalCustomColors.current
