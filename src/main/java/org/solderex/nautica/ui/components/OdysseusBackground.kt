/*
 * Draws a full-screen background image, cropped to fill, and places the caller's content in a
 * second full-size box on top of it, since later Box children are drawn above earlier ones.
 */
package org.solderex.nautica.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import odysseus.composeapp.generated.resources.Res
import odysseus.composeapp.generated.resources.background
import org.jetbrains.compose.resources.painterResource

/**
 * Background con immagine a schermo intero e contenuto disegnato sopra.
 */
@Composable
fun OdysseusBackground(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit
) {
  // The caller's modifier comes before fillMaxSize, so any size limits it sets bound the area that
  // both layers fill.
  Box(modifier = modifier.fillMaxSize()) {
    // Immagine di background
    Image(
      painter = painterResource(Res.drawable.background),
      contentDescription = "Immagine di sfondo",
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop,
    )

    // Contenuto sopra l'immagine
    Box(
      modifier = Modifier.fillMaxSize()
    ) {
      // Content children stack at the top-start of this full-size box unless they set their own
      // alignment.
      content()
    }
  }
}
