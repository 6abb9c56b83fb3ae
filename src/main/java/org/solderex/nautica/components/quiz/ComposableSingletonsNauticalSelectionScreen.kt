/*
 * Holds the Italian dialog text, button labels and icons as composable lambda values, built once
 * when the object is first used. Each caller therefore passes the same lambda instance on every
 * recomposition rather than a new one. Lambdas without a receiver fit title, text or icon slots,
 * and RowScope ones fit row-based content such as button labels.
 */
package org.solderex.nautica.components.quiz

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared, non-capturing composable lambdas used by the nautical selection screen. */
@Suppress("ktlint")
internal object ComposableSingletonsNauticalSelectionScreen {

    val loginRequiredTitle: @Composable () -> Unit = { Text("Accesso Richiesto") }

    val loginRequiredText: @Composable () -> Unit = {
        Text(
            "Per utilizzare questa funzione è necessario effettuare il login. Verrai reindirizzato alla schermata di login.",
        )
    }

    /**
     * The RowScope receiver lets this lambda be passed straight in as a row-scoped button label.
     */
    val loginRequiredConfirmText: @Composable RowScope.() -> Unit = { Text("Vai al Login") }

    val loginRequiredCancelText: @Composable RowScope.() -> Unit = { Text("Annulla") }

    /**
     * This set reuses the login-required button labels as separate instances, but its message asks
     * the user to log in again.
     */
    val sessionExpiredTitle: @Composable () -> Unit = { Text("Sessione scaduta") }

    val sessionExpiredText: @Composable () -> Unit = {
        Text(
            "Per utilizzare questa funzione devi rieffettuare il login. Verrai reindirizzato alla schermata di login.",
        )
    }

    val sessionExpiredConfirmText: @Composable RowScope.() -> Unit = { Text("Vai al Login") }

    val sessionExpiredCancelText: @Composable RowScope.() -> Unit = { Text("Annulla") }

    /**
     * The icon has a null contentDescription, so the bold "Statistiche" label carries the meaning.
     * Its 18dp size plus the 6dp gap sit beside labelMedium text.
     */
    val statisticsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.QueryStats,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Statistiche",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * The empty body draws nothing, so passing it to a divider slot leaves no divider.
     */
    val noDivider: @Composable () -> Unit = {}

    val quizTabIcon: @Composable () -> Unit = { Icon(Icons.Outlined.School, contentDescription = null) }

    val cartographyTabIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Explore, contentDescription = null) }
}
