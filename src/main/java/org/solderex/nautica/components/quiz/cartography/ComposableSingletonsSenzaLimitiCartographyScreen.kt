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
internal val lambda_TornaAllaSelezione_1: @Composable() RowScope.() -> Unit = { Text(text = "Torna alla Selezione") }

internal val lambda_RicominciaIlRipasso_2: @Composable() RowScope.() -> Unit = { Text(text = "Ricomincia il Ripasso") }

internal val lambda_TornaAllaSelezione_3: @Composable() RowScope.() -> Unit = { Text(text = "Torna alla Selezione") }

internal val lambda_RicominciaReset_4: @Composable() RowScope.() -> Unit = { Text(text = "Ricomincia / Resetta") }

internal val lambda_TornaAllaSelezione_5: @Composable() RowScope.() -> Unit = { Text(text = "Torna alla Selezione") }

/**
 * This one has no RowScope receiver, so it fits plain composable slots. The contentDescription is
 * what screen readers announce for the icon.
 */
internal val lambda_Precedente_6: @Composable() () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Precedente") }

/**
 * Label and placeholder come in pairs with different sample values, showing degrees, decimal
 * minutes and hemisphere letter.
 */
internal val lambda_LatitudineHint_7: @Composable() () -> Unit = { Text(text = "Latitudine (es. 43° 21.0' N)") }

internal val lambda_EsLatitudine_8: @Composable() () -> Unit = { Text(text = "es. 42° 24.6' N") }

internal val lambda_LongitudineHint_9: @Composable() () -> Unit = { Text(text = "Longitudine (es. 010° 30.5' E)") }

internal val lambda_EsLongitudine_10: @Composable() () -> Unit = { Text(text = "es. 011° 01.0' E") }

internal val lambda_OrarioHint_11: @Composable() () -> Unit = { Text(text = "Orario (es. 10:00)") }

internal val lambda_EsOrario_12: @Composable() () -> Unit = { Text(text = "es. 10:00") }

internal val lambda_RevisionaSoluzioni_13: @Composable() RowScope.() -> Unit = { Text(text = "\uD83D\uDCA1 Revisiona Soluzioni e Grafico") }

internal val lambda_EsciAlMenu_14: @Composable() RowScope.() -> Unit = { Text(text = "Esci al Menu") }
