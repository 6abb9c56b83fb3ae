/*
 * Gathers shared composable slot lambdas for quiz screens: icons, button labels and a dialog
 * title. Each top-level val is initialized once, so every caller gets the same lambda. The
 * RowScope.() -> Unit ones fit Row-based slots such as Button content, while the plain () -> Unit
 * ones fit icon or title slots.
 */
@file:Suppress("unused")

package org.solderex.nautica.components.quiz.card

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Its description is what screen readers announce, since the icon shows no visible text.
 */
internal val showResultsIcon : @Composable () -> Unit = {
    Icon(Icons.Default.Assessment, contentDescription = "Mostra Risultati Grafici")
}

internal val exitButtonText : @Composable RowScope.() -> Unit = {
    Text("Esci")
}

internal val cancelButtonText : @Composable RowScope.() -> Unit = {
    Text("Annulla")
}

/**
 * Has no RowScope receiver, so it suits a plain title slot rather than button content.
 */
internal val exitConfirmTitle : @Composable () -> Unit = {
    Text("Sei sicuro di voler uscire?", fontWeight = FontWeight.Bold)
}

/**
 * Same opaque tint as reviewCorrectAnswerIcon; change both together so correct marks match.
 */
internal val practiceCorrectAnswerIcon : @Composable () -> Unit = {
    Icon(
        Icons.Default.Check, contentDescription = "Risposta Corretta",
        tint = Color(0xFF2E7D32)
    )
}

/**
 * Same tint as reviewGivenWrongAnswerIcon, which differs only in its spoken description.
 */
internal val practiceWrongAnswerIcon : @Composable () -> Unit = {
    Icon(
        Icons.Default.Close, contentDescription = "Risposta Errata",
        tint = Color(0xFFC62828)
    )
}

/**
 * Identical to practiceCorrectAnswerIcon, so both announce the same description to screen readers.
 */
internal val reviewCorrectAnswerIcon : @Composable () -> Unit = {
    Icon(
        Icons.Default.Check, contentDescription = "Risposta Corretta",
        tint = Color(0xFF2E7D32)
    )
}

internal val reviewGivenWrongAnswerIcon : @Composable () -> Unit = {
    Icon(
        Icons.Default.Close, contentDescription = "Risposta Sbagliata Data",
        tint = Color(0xFFC62828)
    )
}

/**
 * Its style comes from the current MaterialTheme typography, and the bold weight is applied on top
 * of that style.
 */
internal val finishExamButtonText : @Composable RowScope.() -> Unit = {
    Text(
        "Termina Esame e Vedi Risultati",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Places the icon, a 4 dp spacer and the label side by side in the row, so the gap keeps the icon
 * from touching the text.
 */
internal val newPaperButtonContent : @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Refresh,
        contentDescription = "Inizia una nuova scheda"
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Nuova Scheda", fontWeight = FontWeight.Bold)
}
