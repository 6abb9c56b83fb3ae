package org.solderex.nautica.components.quiz.cartography

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows the raw digits of a time (e.g. "0930") as "09:30"; the colon follows the hour digits as
 * soon as they are typed, so "09" reads "09:".
 */
class TimeVisualTransformation : VisualTransformation {
  override fun filter(text: AnnotatedString): TransformedText {
    val out = buildString {
      text.text.forEachIndexed { i, char ->
        append(char)
        if (i == 1) append(":")
      }
    }
    val offsetTranslator =
      object : OffsetMapping {
        // Offsets after the hour digits move past the colon.
        override fun originalToTransformed(offset: Int): Int =
          (if (offset <= 1) offset else offset + 1).coerceAtMost(out.length)

        // A cursor after the colon maps back to the raw digit that follows it.
        override fun transformedToOriginal(offset: Int): Int =
          (if (offset <= 2) offset else offset - 1).coerceAtMost(text.text.length)
      }
    return TransformedText(AnnotatedString(out), offsetTranslator)
  }
}
