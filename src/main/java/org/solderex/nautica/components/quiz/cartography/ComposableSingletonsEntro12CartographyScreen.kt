/*
 * Holds reusable Compose content lambdas for a cartography quiz screen. They cover Italian button
 * texts, a back-arrow icon, and the labels and placeholders for latitude, longitude and time
 * fields. Each val is built once, when the object initializes, so callers share one lambda
 * instance.
 */
package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName", "ObjectPropertyName", "ClassName")
internal object ComposableSingletonsEntro12CartographyScreen {
  val reviewBackToSelectionText: @Composable (RowScope.() -> Unit) = {
          Text(text = "Torna alla Selezione")}


  val restartReviewText: @Composable (RowScope.() -> Unit) = {
          Text(text = "Ricomincia il Ripasso")}


  val reviewDoneBackToSelectionText: @Composable (RowScope.() -> Unit) = {
          Text(text = "Torna alla Selezione")}


  val restartResetText: @Composable (RowScope.() -> Unit) = {
          Text(text = "Ricomincia / Resetta")}


  val topicBackToSelectionText: @Composable (RowScope.() -> Unit) = {
          Text(text = "Torna alla Selezione")}


  /**
   * AutoMirrored flips the arrow in right-to-left layouts. Screen readers announce "Precedente".
   */
  val previousArrowIcon: @Composable (() -> Unit) = {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Precedente")}


  /**
   * Coordinates are degrees and decimal minutes plus a hemisphere letter. Longitude degrees are
   * padded to three digits.
   */
  val latitudeLabel: @Composable (() -> Unit) = {
          Text(text = "Latitudine (es. 43° 21.0' N)")}


  val latitudePlaceholder: @Composable (() -> Unit) = {
          Text(text = "es. 42° 24.6' N")}


  val longitudeLabel: @Composable (() -> Unit) = {
          Text(text = "Longitudine (es. 010° 30.5' E)")}


  val longitudePlaceholder: @Composable (() -> Unit) = {
          Text(text = "es. 011° 01.0' E")}


  val timeLabel: @Composable (() -> Unit) = {
          Text(text = "Orario (es. 10:00)")}


  val timePlaceholder: @Composable (() -> Unit) = {
          Text(text = "es. 10:00")}


  /**
   * The escaped pair is one UTF-16 surrogate pair forming a single character.
   */
  val reviewSolutionsText: @Composable (RowScope.() -> Unit) = {
          Text(text = "\uD83D\uDCA1 Revisiona Soluzioni e Grafico")}


  val exitToMenuText: @Composable (RowScope.() -> Unit) = {
          Text(text = "Esci al Menu")}

}
