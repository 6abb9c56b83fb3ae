package org.solderex.nautica.components.quiz

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared, non-capturing composable lambdas used by the "no more questions" dialog. */
@Suppress("ktlint")
internal object ComposableSingletonsNoMoreQuestionsDialog {

    /**
     * The RowScope receiver fits Material3 button content, so these serve as the dialog's button
     * labels.
     */
    val resetButtonText: @Composable RowScope.() -> Unit = { Text("Resetta") }

    val closeButtonText: @Composable RowScope.() -> Unit = { Text("Chiudi") }
}
