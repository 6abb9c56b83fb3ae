/*
 * Start screen: a centred title, a short description and a button drawn over OdysseusBackground.
 * The button only reports the tap through onStartQuizClick, so the caller decides where it leads.
 */
package org.solderex.nautica.components.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.solderex.nautica.ui.components.OdysseusBackground

/**
 * The start destination: a welcome over the app's background and the way into the quizzes.
 */
@Composable
fun HomeScreen(onStartQuizClick: () -> Unit) {
    OdysseusBackground {
        // Fills the background and centres its children on both axes, with 24 dp padding keeping
        // the text off the screen edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Patente Nautica",
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center
            )
            // The 8 dp gap ties the description to the title, and the 24 dp gap below sets the
            // text apart from the button.
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Quiz base, vela e carteggio per prepararti all'esame.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            Button(onClick = onStartQuizClick) {
                Text("Inizia i quiz")
            }
        }
    }
}
