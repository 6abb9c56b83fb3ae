/*
 * Turns an explanation text and an image name into numbered steps and lays them out in one card.
 * Each step gets a bold title, its text when not blank, and its chart image when that is not blank
 * and differs from the previous step's. One piece of state, zoomedImageName, links the card to a
 * full-screen dialog: tapping an image sets it, and the dialog's dismiss and its close button
 * clear it. Image names become drawable models through rememberImageModel, which both the card and
 * the zoomed view use.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import org.solderex.nautica.R
import org.solderex.nautica.utils.drawableId

/**
 * The worked solution of a problem: the steps of its explanation (CartographyExplanationParser),
 * each with its chart image; tapping an image opens it full screen.
 */
@Composable
fun CartographyInteractiveSolutionView(explanation: String?, imageName: String?) {
    // Keyed on both inputs, so the text is parsed again only when the explanation or the image
    // name changes, not on every recomposition.
    val steps = remember(explanation, imageName) { CartographyExplanationParser.parseExplanationSteps(explanation, imageName) }
    // Holds the name of the image shown full screen; null means no dialog.
    var zoomedImageName by remember { mutableStateOf<String?>(null) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A step without a title is headed "Passo" and its number, so untitled step 3 reads
            // "3. Passo 3".
            steps.forEachIndexed { index, step ->
                Text(
                    text = "${step.stepNumber}. ${step.title ?: "Passo ${step.stepNumber}"}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                if (step.text.isNotBlank()) {
                    Text(step.text, style = MaterialTheme.typography.bodyMedium)
                }
                // An image already shown by the step before is not repeated.
                val stepImage = step.stepImageName?.takeIf { it.isNotBlank() && it != steps.getOrNull(index - 1)?.stepImageName }
                // With images "a", "a", "b" on three steps, only steps 1 and 3 show one; a null or
                // blank name shows none.
                if (stepImage != null) {
                    Box(modifier = Modifier.fillMaxWidth().clickable { zoomedImageName = stepImage }) {
                        AsyncImage(
                            model = rememberImageModel(stepImage),
                            contentDescription = step.title ?: "Soluzione Grafica",
                            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                            contentScale = ContentScale.Fit,
                            placeholder = painterResource(R.drawable.logo)
                        )
                        // Drawn after the image inside the Box, so the zoom hint sits on top of it
                        // in the bottom-right corner.
                        Surface(
                            modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                            content = ComposableSingletonsCartographyInteractiveSolutionView.zoomHintLabel
                        )
                    }
                }
            }
        }
    }

    // usePlatformDefaultWidth = false lets the dialog take the whole screen width instead of the
    // platform's narrower default.
    zoomedImageName?.let { name ->
        Dialog(
            onDismissRequest = { zoomedImageName = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                ComposableSingletonsCartographyInteractiveSolutionView.zoomedImage(name)
                // Placed after the image so the close button is drawn above it.
                IconButton(
                    onClick = { zoomedImageName = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    content = ComposableSingletonsCartographyInteractiveSolutionView.closeIcon
                )
            }
        }
    }
}

/**
 * The model of an image named by the server: its drawable (see drawableId).
 */
@Composable
fun rememberImageModel(imageName: String?): Int? {
    // Read outside remember because remember's calculation lambda is not composable; the lookup
    // then runs again only when the image name changes.
    val context = LocalContext.current
    return remember(imageName) { context.drawableId(imageName) }
}
