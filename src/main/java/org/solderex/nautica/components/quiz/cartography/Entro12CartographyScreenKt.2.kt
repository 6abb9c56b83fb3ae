package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// This file shows part of the class Entro12CartographyScreenKt. This part holds the
// card body of one sub-question: a coordinate entry, a time entry, or a numeric entry,
// each with its validation message and, when locked, the expected answer.
// Members used here but declared elsewhere in the class:
//   private fun expectedAnswerText(dto: CartographySubQuestionDto): String
//   private fun onLatChange(answers: SnapshotStateMap<String, SubQuestionAnswer>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
//   private fun onLonChange(answers: SnapshotStateMap<String, SubQuestionAnswer>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
//   private fun onTimeChange(answers: SnapshotStateMap<String, SubQuestionAnswer>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
//   private fun onValueChange(answers: SnapshotStateMap<String, SubQuestionAnswer>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CartographySubQuestionContent(
    title: String,
    dto: CartographySubQuestionDto,
    answer: SubQuestionAnswer,
    index: Int,
    locked: Boolean,

    answers: SnapshotStateMap<String, SubQuestionAnswer>,
    isValid: Boolean?,
    unitLabel: String,
    cardScope: ColumnScope
) {
    // Content inside this Column has padding(12.dp) so we keep internal spacing.
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sub-question title
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold
        )

        // The type match ignores case. Any tipo other than the two named, including an unknown
        // one, gets the numeric entry.
        when (dto.tipo.uppercase()) {
            "COORDINATE" -> {
                // Initialise from the stored raw digit string (survives recompositions).
                val initPair = answer.coordinatePair
                // Keyed on index and dto.num, so the typed text survives recomposition and resets
                // only when the card shows another sub-question. The stored pair is read once, and
                // later edits reach answers only through onLatChange.
                val latState = remember(index, dto.num) {
                    mutableStateOf(
                        if (initPair?.latDegrees != null)
                            formatRawCoordinatePair(
                                initPair.latDegrees, initPair.latMinutes,
                                initPair.latHemisphere, isLat = true
                            )
                        else ""
                    )
                }
                val lonState = remember(index, dto.num) {
                    mutableStateOf(
                        if (initPair?.lonDegrees != null)
                            formatRawCoordinatePair(
                                initPair.lonDegrees, initPair.lonMinutes,
                                initPair.lonHemisphere, isLat = false
                            )
                        else ""
                    )
                }

                // Parse for validity check (does NOT change the displayed text).
                val latTriple = remember(latState.value) {
                    // Re-parsed only when the text changes, and the result is used only for the
                    // error state.
                    parseCoordinateFromRaw(latState.value, isLat = true)
                }
                val latEmi = latTriple.third
                // Blank input is never flagged. A missing hemisphere is flagged only from 5
                // characters, so "4530" is not flagged yet. Unparsed degrees are flagged from 2
                // characters.
                val isLatInvalid = latState.value.isNotBlank() && (
                        (latState.value.length >= 5 && latEmi.isBlank()) ||   // 5 cifre ma manca emisfero
                                (latEmi.isNotBlank() && latEmi != "N" && latEmi != "S") ||     // emisfero errato
                                (latTriple.first == null && latState.value.length >= 2)        // gradi non riconosciuti
                        )

                val lonTriple = remember(lonState.value) {
                    parseCoordinateFromRaw(lonState.value, isLat = false)
                }
                val lonEmi = lonTriple.third
                // The thresholds are one higher than for latitude (6 and 3) because longitude
                // degrees take three digits (GGGMM.m).
                val isLonInvalid = lonState.value.isNotBlank() && (
                        (lonState.value.length >= 6 && lonEmi.isBlank()) ||
                                (lonEmi.isNotBlank() && lonEmi != "E" && lonEmi != "W") ||
                                (lonTriple.first == null && lonState.value.length >= 3)
                        )

                // ── Visual transforms (stable instances) ──────────────────────────────
                val latTransform = remember { CoordinateVisualTransformation(isLat = true) }
                // Neither transformation has a remember key, so each card keeps the same instance
                // for as long as it is composed.
                val lonTransform = remember { CoordinateVisualTransformation(isLat = false) }

                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // ── Latitudine ────────────────────────────────────────────────────
                    OutlinedTextField(
                        value = latState.value,   // shows raw digits, VT adds symbols
                        onValueChange = { raw -> onLatChange(answers, dto, latState, raw) },
                        enabled = !locked,
                        isError = isLatInvalid,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Latitudine") },
                        placeholder = { Text("GGMM.m N") },
                        supportingText = if (isLatInvalid) {{
                            Text(
                                text = when {
                                    // The branches are checked in this order, so a blank
                                    // hemisphere hides the other causes. The generic message
                                    // appears only when a valid hemisphere is present but the
                                    // degrees did not parse.
                                    latEmi.isBlank() -> "Manca l'emisfero (N o S)"
                                    latEmi != "N" && latEmi != "S" -> "Emisfero errato: '$latEmi' (deve essere N o S)"
                                    else -> "Formato non valido"
                                },
                                color = MaterialTheme.colorScheme.error
                            )
                        }} else null,
                        visualTransformation = latTransform,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Next
                        )
                    )

                    // ── Longitudine ───────────────────────────────────────────────────
                    OutlinedTextField(
                        value = lonState.value,
                        onValueChange = { raw -> onLonChange(answers, dto, lonState, raw) },
                        enabled = !locked,
                        isError = isLonInvalid,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Longitudine") },
                        placeholder = { Text("GGGMM.m E") },
                        supportingText = if (isLonInvalid) {{
                            Text(
                                text = when {
                                    lonEmi.isBlank() -> "Manca l'emisfero (E o W)"
                                    lonEmi != "E" && lonEmi != "W" -> "Emisfero errato: '$lonEmi' (deve essere E o W)"
                                    else -> "Formato non valido"
                                },
                                color = MaterialTheme.colorScheme.error
                            )
                        }} else null,
                        visualTransformation = lonTransform,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            autoCorrectEnabled = false,
                            imeAction = ImeAction.Done
                        )
                    )
                }
            }

            "ORARIO" -> {
                val timeState = remember(index, dto.num) {
                    // Only digits are kept, at most four, so a stored "09:30" starts the field as
                    // "0930". TimeVisualTransformation adds the separator back on screen.
                    mutableStateOf(answer.textValue?.filter { it.isDigit() }?.take(4) ?: "")
                }
                val timeTransform = remember { TimeVisualTransformation() }
                val raw = timeState.value

                // Hours are checked once two digits exist, but minutes only when all four are
                // present. Partial input such as "093" is never flagged for minutes.
                val hh = if (raw.length >= 2) raw.take(2).toIntOrNull() else null
                val mm = if (raw.length == 4) raw.drop(2).toIntOrNull() else null
                // Hour 24 passes (hh > 24), matching the "00-24" message. Minutes must be 00-59.
                val isInvalid = (hh != null && hh > 24) || (mm != null && mm >= 60)
                val errMsg = when {
                    hh != null && hh > 24 -> "Ora non valida (00-24)"
                    mm != null && mm >= 60 -> "Minuti non validi (00-59)"
                    else -> null
                }

                // The lambda's raw parameter shadows the outer raw. The outer one is the text at
                // composition time; the lambda's is the new keyboard input.
                OutlinedTextField(
                    value = timeState.value,
                    onValueChange = { raw -> onTimeChange(answers, dto, timeState, raw) },
                    enabled = !locked,
                    isError = isInvalid,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Orario") },
                    placeholder = { Text("HH:MM") },
                    supportingText = if (isInvalid && errMsg != null) {{
                        Text(text = errMsg, color = MaterialTheme.colorScheme.error)
                    }} else null,
                    visualTransformation = timeTransform,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done
                    )
                )
            }

            else -> {
                // A stored zero opens as an empty field rather than "0.0". Any other value shows
                // in Double.toString form, for example 12 becomes "12.0". This is recomputed on
                // every pass but used only when the key changes.
                val initVal = answer.numericValue?.toDouble()?.let { if (it == 0.0) "" else it.toString() } ?: ""
                val valueState = remember(index, dto.num) {
                    mutableStateOf(initVal)
                }
                OutlinedTextField(
                    value = valueState.value,
                    onValueChange = { raw -> onValueChange(answers, dto, valueState, raw) },
                    enabled = !locked,
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(text = if (unitLabel.isNotBlank()) "Valore ($unitLabel)" else "Valore numerico")
                    }
                )
            }
        }

        // ── Validation feedback (locked) ──────────────────────────────────────
        if (locked && isValid != null) {
            // Feedback is shown only when locked and graded. A null isValid shows nothing, not
            // even a failure.
            Spacer(Modifier.height(4.dp))
            val expectedText = expectedAnswerText(dto)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = if (isValid) "✅ Valido (Entro la tolleranza)" else "❌ Fuori tolleranza",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isValid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold
                )
                // If there is no expected text, the header line is left out as well.
                if (expectedText.isNotBlank()) {
                    Text(
                        text = "Valore corretto / Intervallo atteso:",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Each line of the expected text gets its own Text, so a range returned over
                    // two lines shows as two rows.
                    expectedText.split("\n").forEach { line ->
                        Text(
                            text = line,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
