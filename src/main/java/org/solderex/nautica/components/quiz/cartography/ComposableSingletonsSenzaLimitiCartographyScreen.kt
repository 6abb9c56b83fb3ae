/*
 * Top-level composable lambdas holding the fixed content for a cartography quiz screen: button
 * captions, a back-arrow icon, and labels with example placeholders for latitude, longitude and
 * time entry. Each is a val, so one lambda instance is created once and reused wherever it is
 * passed.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits row-based content slots such as Material 3 button content. The same
 * caption appears again in two later values, each a separate instance.
 */
internal val reviewBackToSelectionText: @Composable() RowScope.() -> Unit = { Text(text = "Torna alla Selezione") }

internal val restartReviewText: @Composable() RowScope.() -> Unit = { Text(text = "Ricomincia il Ripasso") }

internal val reviewDoneBackToSelectionText: @Composable() RowScope.() -> Unit = { Text(text = "Torna alla Selezione") }

internal val restartResetText: @Composable() RowScope.() -> Unit = { Text(text = "Ricomincia / Resetta") }

internal val topicBackToSelectionText: @Composable() RowScope.() -> Unit = { Text(text = "Torna alla Selezione") }

/**
 * This one has no RowScope receiver, so it fits plain composable slots. The contentDescription is
 * what screen readers announce for the icon.
 */
internal val previousArrowIcon: @Composable() () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Precedente") }

/**
 * Label and placeholder come in pairs with different sample values, showing degrees, decimal
 * minutes and hemisphere letter.
 */
internal val latitudeLabel: @Composable() () -> Unit = { Text(text = "Latitudine (es. 43° 21.0' N)") }

internal val latitudePlaceholder: @Composable() () -> Unit = { Text(text = "es. 42° 24.6' N") }

internal val longitudeLabel: @Composable() () -> Unit = { Text(text = "Longitudine (es. 010° 30.5' E)") }

internal val longitudePlaceholder: @Composable() () -> Unit = { Text(text = "es. 011° 01.0' E") }

internal val timeLabel: @Composable() () -> Unit = { Text(text = "Orario (es. 10:00)") }

internal val timePlaceholder: @Composable() () -> Unit = { Text(text = "es. 10:00") }

internal val reviewSolutionsText: @Composable() RowScope.() -> Unit = { Text(text = "\uD83D\uDCA1 Revisiona Soluzioni e Grafico") }

internal val exitToMenuText: @Composable() RowScope.() -> Unit = { Text(text = "Esci al Menu") }
