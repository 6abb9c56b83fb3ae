/*
 * Holds fixed pieces of UI as composable lambda values: Italian button labels, dialog titles and
 * message text, a warning icon, a centered app title, a menu icon and a logo image. The button
 * labels and the logo take a RowScope receiver, so they can only be invoked from a Row-scoped slot
 * such as button content or top-bar actions. The other lambdas take no receiver and fit any plain
 * composable slot. No state is kept here; the only reads are MaterialTheme colors and typography,
 * taken at composition, so they follow the theme that is active where they are placed.
 */
package org.solderex.nautica

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import odysseus.composeapp.generated.resources.Res
import odysseus.composeapp.generated.resources.logo

// Shared, capture-free composable lambdas used by App.kt, each named for what it shows.
internal object ComposableSingletonsApp {
    /**
     * Each capture-free lambda is one shared instance for every composition.
     */
    val updateNowButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Aggiorna ora")
        }

    /**
     * Same RowScope shape as updateNowButtonText, so either label can go into the same kind of
     * button slot.
     */
    val laterButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Più tardi")
        }

    val updateAvailableTitle: @Composable () -> Unit =
        {
            Text("Aggiornamento disponibile")
        }

    val retryButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Riprova")
        }

    /**
     * Like retryButtonText, this holds only a label with no click behavior.
     */
    val closeAppButtonText: @Composable RowScope.() -> Unit =
        {
            Text("Chiudi App")
        }

    /**
     * The error tint is read from the current theme each time this is composed, and
     * contentDescription is the text accessibility services announce for the icon.
     */
    val connectionErrorIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = "Errore di connessione",
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

    val connectionFailedTitle: @Composable () -> Unit =
        {
            Text(
                text = "Connessione non riuscita",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
        }

    /**
     * The embedded line breaks put the second sentence on its own line and leave a blank line
     * before the question, with every line centered.
     */
    val connectionFailedText: @Composable () -> Unit =
        {
            Text(
                text = "Non riesco a scaricare i dati dei quiz dal server.\nPer il primo avvio è necessaria una connessione attiva a internet.\n\nVuoi riprovare?",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        }

    /**
     * The full-width Box centers the title across the whole slot it is given rather than leaving
     * it at the slot's start.
     */
    val appTitle: @Composable () -> Unit =
        {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text("Odysseus Nautica")
            }
        }

    val menuIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Menu,
                contentDescription = "Menu"
            )
        }

    /**
     * Modifier order matters here: size fixes the bounds at 82 by 82 dp, then the end padding is
     * taken from inside them, so the image draws in a 72 by 82 dp area with 10 dp of space after
     * it.
     */
    val logoAction: @Composable RowScope.() -> Unit =
        {
            Image(
                painter = painterResource(Res.drawable.logo),
                contentDescription = "Logo App",
                modifier = Modifier
                    .size(82.dp)
                    .padding(end = 10.dp)
            )
        }
}
