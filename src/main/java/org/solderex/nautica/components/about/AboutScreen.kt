/*
 * Shows a project card and two full-width buttons that open the project website and its about page
 * through the platform's URI handler. All three sit in a column that scrolls when it is taller
 * than the screen.
 */
package org.solderex.nautica.components.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

private const val WEBSITE_URL = "https://boat-app.example/"
private const val ABOUT_US_URL = "https://boat-app.example/chi-siamo"

/**
 * Schermata informativa: il progetto e i collegamenti al sito.
 */
@Composable
fun AboutContent() {
    // Read during composition so the buttons' onClick lambdas, which are not composable, can open
    // the links.
    val uriHandler = LocalUriHandler.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The card's content is the shared lambda from ComposableSingletonsAboutScreen.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAboutScreen.projectCardContent
        )
        Spacer(modifier = Modifier.height(24.dp))
        Button(
            onClick = { uriHandler.openUri(WEBSITE_URL) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAboutScreen.websiteButtonContent
        )
        // A smaller gap than the 24 dp above, so the two link buttons read as one group.
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(
            onClick = { uriHandler.openUri(ABOUT_US_URL) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsAboutScreen.aboutUsButtonContent
        )
    }
}
