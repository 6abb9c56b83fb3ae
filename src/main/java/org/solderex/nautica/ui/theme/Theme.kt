package org.solderex.nautica.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import kotlin.math.pow

// Gradient generation parameters
private const val GRADIENT_POWER = 0.5f

// Dark theme color scheme
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF53A8E8),
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF2B4A6F),
    onPrimaryContainer = Color(0xFFD0E4FF),
    secondary = Color(0xFFC4D7ED),
    onSecondary = Color.Black,
    tertiary = Color(0xFFE6A36E),
    onTertiary = Color.Black,
    background = Color(0xFF0F1B2A),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF1E293B),
    onSurface = Color(0xFFE2E8F0)
)

// Light theme color scheme
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF00639B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD0E4FF),
    onPrimaryContainer = Color(0xFF001D35),
    secondary = Color(0xFF52606F),
    onSecondary = Color.White,
    tertiary = Color(0xFFD2691E),
    onTertiary = Color.White,
    background = Color(0xFFF8F9FA),
    onBackground = Color(0xFF1A1C1E),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A1C1E)
)

// Color palettes for donut charts
val PassedExamDonutColors = listOf(
    Color(0xFF8BC34A),
    Color(0xFFC8E6C9),
    Color(0xFFE0F2F1),
    Color(0xFFBBDEFB),
    Color(0xFF90CAF9),
    Color(0xFF64B5F6),
)

/**
 * Default gradient endpoints: the list runs from this pale tint to the saturated red below.
 */
private val StartFailedRed = Color(0xFFFFEEEE)
private val EndFailedRed = Color(0xFFD32F2F)

/**
 * Generates a list of red-like colors for a gradient.
 * @param startColor The starting color of the gradient.
 * @param endColor The ending color of the gradient.
 * @param count The number of colors to generate.
 * @param power The power to apply to the interpolation factor, controlling the curve of the gradient.
 * @return A list of interpolated colors.
 */
fun generateFailedExamRedTones(
    startColor: Color = StartFailedRed,
    endColor: Color = EndFailedRed,
    count: Int = 16,
    power: Float = GRADIENT_POWER
): List<Color> {
    // Zero or negative counts yield no colors.
    if (count <= 0) return emptyList()
    // A single color would make the divisor count - 1 zero, so the end color is returned directly.
    if (count == 1) return listOf(endColor)

    // Index 0 gives the start color and index count - 1 the end color. With power 0.5 and count
    // 16, i = 4 gives 4/15 ≈ 0.267, and its square root ≈ 0.516, so colors move toward the end
    // color quickly at first.
    return (0 until count).map { i ->
        val fraction = (i.toFloat() / (count - 1)).pow(power)

        // Interpolate each color component
        val red = startColor.red + (endColor.red - startColor.red) * fraction
        val green = startColor.green + (endColor.green - startColor.green) * fraction
        val blue = startColor.blue + (endColor.blue - startColor.blue) * fraction

        // Alpha is always 1, whatever the alpha of either endpoint.
        Color(red = red, green = green, blue = blue, alpha = 1f)
    }
}

/**
 * Built once, when the file's top-level values are initialized, and shared by every theme
 * instance.
 */
val FailedExamDonutColors = generateFailedExamRedTones()

// CompositionLocal to provide CustomColors
val LocalCustomColors = staticCompositionLocalOf {
    // These defaults are seen only by code outside OdysseusTheme, where the donut lists are empty.
    CustomColors(
        // Default empty values, will be overridden in the theme
        passedExam = Color.Unspecified,
        failedExam = Color.Unspecified,
        passedExamDonutColors = emptyList(),
        failedExamDonutColors = emptyList()
    )
}

// Main theme composable
@Composable
fun OdysseusTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic color needs Android 12 (S) or later. Older devices use the fixed schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    val view = LocalView.current
    // Previews have no Activity window, so the window is left alone there.
    if (!view.isInEditMode) {
        SideEffect {
            // Requires the view's context to be an Activity; any other context throws on this
            // cast.
            val window = (view.context as Activity).window
            // Set status bar color to match primary color
            window.statusBarColor = colorScheme.primary.toArgb()
            // Set status bar content color (light or dark)
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }

    // Define custom colors used by the theme
    val customColors = CustomColors(
        passedExam = Color(0xFF4DA752),
        failedExam = Color(0xFFC45E5E),
        passedExamDonutColors = PassedExamDonutColors,
        failedExamDonutColors = FailedExamDonutColors
    )

    // Provide custom colors via CompositionLocalProvider
    CompositionLocalProvider(LocalCustomColors provides customColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
