/*
 * Holds prebuilt composable lambdas for the about screen. One fills a column-scoped card with a
 * centered title and description. The other two fill row-scoped buttons with an icon, an 8 dp gap
 * and a label. Callers pass these values as content slots, so each lambda can only run inside the
 * scope named by its receiver type.
 */
package org.solderex.nautica.components.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Declared as an object of vals, so every caller reuses the same lambda instances instead of
 * building new ones on each composition.
 */
internal object ComposableSingletonsAboutScreen {
    // Card content: title and description of the project
    internal val projectCardContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The newline splits the title into two centered lines, and the primary color with
            // headlineMedium sets it apart from the body text.
            Text("Partiamo Ulisse!\nIl viaggio non è la meta.", color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium)
            Spacer(modifier = Modifier.height(14.dp))
            // The embedded newlines fix where the description breaks, and TextAlign.Center centers
            // each line within the padded column.
            Text("Secondo alcune leggende, il mare è la dimora di tutto ciò che abbiamo perso,\ncome desideri infranti e dolori,\no è la fonte di misteri e leggende come le grotte usate dai pirati.\nAltre interpretazioni, invece, lo vedono come simbolo di calma e pace interiore,\nun luogo che ispira chiarezza e tranquillità.", color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Website button content
    internal val websiteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Language, contentDescription = "Sito Web")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Visita il sito web ufficiale")
    }

    // "About us" button content
    internal val aboutUsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Info, contentDescription = "Chi Siamo")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Il Progetto & Chi Siamo")
    }
}
