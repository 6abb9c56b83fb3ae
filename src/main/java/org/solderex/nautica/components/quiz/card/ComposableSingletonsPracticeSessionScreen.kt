/*
 * Defines top-level composable text labels, each with a RowScope receiver so it fits Row-based
 * slots such as Material3 Button content.
 */
@file:Suppress("unused")

package org.solderex.nautica.components.quiz.card

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the same label as reviewCompletedBackText and practiceBackText; they are separate values,
 * so each can change alone.
 */
internal val errorReviewBackText : @Composable RowScope.() -> Unit = {
    Text("Torna alla Selezione")
}

internal val restartErrorReviewText : @Composable RowScope.() -> Unit = {
    Text("Ricomincia il Ripasso")
}

internal val reviewCompletedBackText : @Composable RowScope.() -> Unit = {
    Text("Torna alla Selezione")
}

internal val restartPracticeText : @Composable RowScope.() -> Unit = {
    Text("Ricomincia / Resetta")
}

internal val practiceBackText : @Composable RowScope.() -> Unit = {
    Text("Torna alla Selezione")
}
