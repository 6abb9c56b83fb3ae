/*
 * Formats a raw digit string for a coordinate field by inserting degree, decimal and minute marks
 * at fixed positions, and supplies an offset mapping so the cursor moves correctly between the raw
 * and the displayed text. filter builds the displayed string first, and both mapping directions
 * then clamp their result, so partly typed input still maps inside bounds.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.ranges.coerceAtMost

/**
 * Transforms raw input digits (e.g. "492865") into "49° 28.6' 5"
 * for Latitude, or "0290727" into "029° 07.2' 7" for Longitude.
 *
 * [isLatitude] = true for Latitude (2-digit degrees), false for Longitude (3-digit degrees).
 */
class CoordinateVisualTransformation(private val isLatitude: Boolean) : VisualTransformation {
  override fun filter(text: AnnotatedString): TransformedText {
    val out = buildString {
      // Number of degree digits at the start of the raw string
      val degreesRawEnd = if (isLatitude) 2 else 3
      text.text.forEachIndexed { i, char ->
        append(char)
        // For latitude, indices 1, 3 and 4 get "° ", "." and "' ", after the last degree digit,
        // the second minute digit and the tenths digit; digits past index 4 follow with no further
        // marks.
        if (i == degreesRawEnd - 1) append("° ")
        else if (i == degreesRawEnd + 1) append(".")
        else if (i == degreesRawEnd + 2) append("' ")
      }
    }
    val offsetTranslator =
      object : OffsetMapping {
        // Each branch adds the separator characters placed before the raw offset; latitude offset
        // 4 ("4928") maps to 7, just past "49° 28.".
        override fun originalToTransformed(offset: Int): Int {
          val o =
            if (isLatitude) {
              when {
                offset <= 1 -> offset
                offset == 2 -> 4
                offset == 3 -> 5
                offset == 4 -> 7
                offset == 5 -> 10
                else -> 11
              }
            } else {
              when {
                offset <= 2 -> offset
                offset == 3 -> 5
                offset == 4 -> 6
                offset == 5 -> 8
                offset == 6 -> 11
                else -> 12
              }
            }
          // Keeps the result within the displayed text's length.
          return o.coerceAtMost(out.length)
        }

        // Offsets touching a separator map to the raw digit position on its side; latitude offsets
        // 2 to 4, around "° ", all map to 2.
        override fun transformedToOriginal(offset: Int): Int {
          val o =
            if (isLatitude) {
              when {
                offset <= 1 -> offset
                offset <= 4 -> 2
                offset == 5 -> 3
                offset <= 7 -> 4
                offset <= 10 -> 5
                else -> 6
              }
            } else {
              when {
                offset <= 2 -> offset
                offset <= 5 -> 3
                offset == 6 -> 4
                offset <= 8 -> 5
                offset <= 11 -> 6
                else -> 7
              }
            }
          // Keeps the result within the raw text's length.
          return o.coerceAtMost(text.text.length)
        }
      }
    return TransformedText(AnnotatedString(out), offsetTranslator)
  }
}
