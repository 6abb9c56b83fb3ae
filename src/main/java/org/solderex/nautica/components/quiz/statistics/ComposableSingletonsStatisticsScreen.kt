/*
 * Supplies fixed, reusable composable slot contents for a statistics screen: a bold title, a back
 * arrow, error-tinted reset and warning icons, an empty placeholder, and button labels. Each value
 * is a lambda that a caller passes into a layout slot, so none of them holds state or needs a
 * particular call order.
 */
package org.solderex.nautica.components.quiz.statistics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * These lambdas capture no state, so each is built once and the same instance is reused on every
 * recomposition. The suppressions cover the naming lint rules.
 */
@Suppress("RedundantVisibilityModifier", "PrivatePropertyName", "ktlint:standard:property-naming")
public object ComposableSingletonsStatisticsScreen {
  internal val statisticsTitle: @Composable () -> Unit =
    @Composable {
      // The typography is read from MaterialTheme each time the lambda runs, so the shared
      // instance still follows the theme that encloses it.
      Text(text = "Statistiche", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }

  internal val backIcon: @Composable () -> Unit =
    @Composable {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Torna indietro")
    }

  internal val resetAllIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Outlined.DeleteSweep,
        contentDescription = "Azzera tutte le statistiche",
        tint = MaterialTheme.colorScheme.error,
      )
    }

  /**
   * This draws nothing, for a slot that takes a composable but should stay empty.
   */
  internal val noDivider: @Composable () -> Unit = @Composable {}

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
   * label lambdas below go straight into a button.
   */
  internal val retryButtonText: @Composable RowScope.() -> Unit =
    @Composable { Text("Riprova") }

  internal val loginButtonText: @Composable RowScope.() -> Unit =
    @Composable { Text("Accedi o Registrati", fontWeight = FontWeight.Bold) }

  internal val warningIcon: @Composable () -> Unit =
    @Composable {
      Icon(Icons.Default.Warning, contentDescription = "Attenzione", tint = MaterialTheme.colorScheme.error)
    }

  internal val confirmResetButtonText: @Composable RowScope.() -> Unit =
    @Composable { Text("Azzera") }

  internal val cancelButtonText: @Composable RowScope.() -> Unit =
    @Composable { Text("Annulla") }
}
