package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.solderex.nautica.R

/**
 * Questa classe raggruppa i singleton delle Lambda estratti dalle funzioni Composable.
 *
 * Each lambda here is created once, when this object is first used, so every caller shares the
 * same instance instead of building a new lambda on each composition.
 */
object ComposableSingletonsCartographyInteractiveSolutionView {

    /**
     * Contenuto dell'etichetta di zoom
     */
    val zoomHintLabel: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 14.dp size keeps the icon close to the height of the labelSmall text next to
            // it. The row's vertical centring lines the two up.
            Icon(
                imageVector = Icons.Default.ZoomIn,
                contentDescription = "Ingrandisci",
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // Arrangement.Start puts no space between children, so this 4.dp spacer is the
            // only gap between the icon and the label.
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = "Tocca per ingrandire",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    /**
     * Immagine ingrandita della soluzione
     */
    val zoomedImage: @Composable (String) -> Unit = { imageName ->
        val imageModel = rememberImageModel(imageName)
        AsyncImage(
            model = imageModel,
            contentDescription = "Soluzione Grafica Ingrandita",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            placeholder = painterResource(R.drawable.logo)
        )
    }

    /**
     * Icona di chiusura
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Chiudi",
            tint = Color.White
        )
    }
}
