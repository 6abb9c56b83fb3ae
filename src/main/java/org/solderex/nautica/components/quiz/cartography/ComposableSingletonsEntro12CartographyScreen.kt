package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so one shared instance serves every caller and no new lambda is
 * allocated on recomposition.
 */
@Suppress("FunctionName", "ObjectPropertyName", "ClassName")
internal object ComposableSingletonsEntro12CartographyScreenKt {
  /**
   * RowScope receivers match button content slots; the plain () -> Unit lambdas below fit label,
   * placeholder or icon slots.
   */
  val `lambda$-710030286`: @Composable (RowScope.() -> Unit) = {
          Text(text = "Torna alla Selezione")}


  val `lambda$1630458672`: @Composable (RowScope.() -> Unit) = {
          Text(text = "Ricomincia il Ripasso")}


  val `lambda$1675336283`: @Composable (RowScope.() -> Unit) = {
          Text(text = "Torna alla Selezione")}


  val `lambda$322361817`: @Composable (RowScope.() -> Unit) = {
          Text(text = "Ricomincia / Resetta")}


  val `lambda$1834646777`: @Composable (RowScope.() -> Unit) = {
          Text(text = "Torna alla Selezione")}


  /**
   * The auto-mirrored arrow flips in right-to-left layouts, and contentDescription gives screen
   * readers a label.
   */
  val `lambda$-138406038`: @Composable (() -> Unit) = {
          Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Precedente")}


  /**
   * The label shows the expected format, and the next lambda gives a sample value as placeholder.
   */
  val `lambda$-1545002361`: @Composable (() -> Unit) = {
          Text(text = "Latitudine (es. 43° 21.0' N)")}


  val `lambda$2122609318`: @Composable (() -> Unit) = {
          Text(text = "es. 42° 24.6' N")}


  val `lambda$-2110224706`: @Composable (() -> Unit) = {
          Text(text = "Longitudine (es. 010° 30.5' E)")}


  val `lambda$591416093`: @Composable (() -> Unit) = {
          Text(text = "es. 011° 01.0' E")}


  val `lambda$1133789434`: @Composable (() -> Unit) = {
          Text(text = "Orario (es. 10:00)")}


  val `lambda$-1147935015`: @Composable (() -> Unit) = {
          Text(text = "es. 10:00")}


  val `lambda$-884901224`: @Composable (RowScope.() -> Unit) = {
          Text(text = "\uD83D\uDCA1 Revisiona Soluzioni e Grafico")}


  val `lambda$1551151636`: @Composable (RowScope.() -> Unit) = {
          Text(text = "Esci al Menu")}

}
