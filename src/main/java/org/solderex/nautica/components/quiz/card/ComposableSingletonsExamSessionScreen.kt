/*
 * Keeps one top-level composable lambda that draws a close icon with a screen-reader description,
 * for reuse as slot content.
 */
@file:Suppress("unused")

package org.solderex.nautica.components.quiz.card

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val closeResultsIcon : @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Torna alla Revisione Domande")
}
