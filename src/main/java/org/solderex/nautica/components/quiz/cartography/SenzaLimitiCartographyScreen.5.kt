package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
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

// Excerpt: this part of the screen file draws the content of one sub-question card.
// It shows the input fields for a coordinate, a time or a numeric answer, and the
// helpers it calls are declared in the other parts of the file.
// Members used here, declared in other parts:
//   private fun coordinateLatText(state: MutableState<String>): String
//   private fun coordinateLonText(state: MutableState<String>): String
//   private fun timeInputText(state: MutableState<String>): String
//   private fun numericText(state: MutableState<String>): String
//   private fun getExpectedAnswerText(dto: CartographySubQuestionDto): String
//   private fun updateLatitude(answers: SnapshotStateMap<String, String>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
//   private fun updateLongitude(answers: SnapshotStateMap<String, String>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
//   private fun updateTime(answers: SnapshotStateMap<String, String>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
//   private fun updateNumeric(answers: SnapshotStateMap<String, String>, dto: CartographySubQuestionDto, state: MutableState<String>, value: String)
@Composable
private fun ColumnScope.cartographySubQuestionCard(
    label: String,
    dto: CartographySubQuestionDto,
    answer: SubQuestionAnswer,
    index: Int,
    readOnly: Boolean,
    answers: SnapshotStateMap<String, String>,
    evaluationResult: Boolean?,
    unit: String
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
        // The type match ignores case, and any type other than the two named ones gets the plain
        // numeric field.
        when (dto.tipo.uppercase()) {
            "COORDINATE" -> {
                // The key is the card's position and sub-question number only, so the field is
                // seeded from the saved answer once per card. Later changes to `answer` do not
                // overwrite what the user is typing.
                val latState = remember(index, dto.num) {
                    val coords = answer.coordinatePair
                    mutableStateOf(
                        if (coords != null && coords.latDegrees != null) {
                            formatRawCoordinatePair(coords.latDegrees, coords.latMinutes, coords.latHemisphere, isLatitude = true)
                        } else {
                            ""
                        }
                    )
                }
                val lonState = remember(index, dto.num) {
                    val coords = answer.coordinatePair
                    mutableStateOf(
                        if (coords != null && coords.lonDegrees != null) {
                            formatRawCoordinatePair(coords.lonDegrees, coords.lonMinutes, coords.lonHemisphere, isLatitude = false)
                        } else {
                            ""
                        }
                    )
                }

                val latRaw = coordinateLatText(latState)
                // Keyed on the raw text, so parsing reruns only when the input changes, not on
                // every recomposition.
                val latParsed = remember(latRaw) { parseCoordinateFromRaw(latRaw, isLatitude = true) }
                val latHemiRaw = latParsed.third
                // The field turns red only once the entry is long enough to need a hemisphere.
                // "4530" (4 chars) passes, but "45300" (5 chars, no letter) is flagged. A letter
                // other than N/S is always flagged, and so is any text of 2+ chars that fails to
                // parse.
                val latIsMissingHemi = latRaw.isNotBlank() && ((latRaw.length >= 5 && latHemiRaw.isBlank()) || (latHemiRaw.isNotBlank() && latHemiRaw != "N" && latHemiRaw != "S") || (latParsed.first == null && latRaw.length >= 2))

                val lonRaw = coordinateLonText(lonState)
                val lonParsed = remember(lonRaw) { parseCoordinateFromRaw(lonRaw, isLatitude = false) }
                val lonHemiRaw = lonParsed.third
                // Longitude has the same rules, with each length limit one higher than latitude
                // because of the extra degree digit in the placeholder ("01230.0E" vs "4530.0N").
                // So "12300" passes and "012300" is flagged.
                val lonIsMissingHemi = lonRaw.isNotBlank() && ((lonRaw.length >= 6 && lonHemiRaw.isBlank()) || (lonHemiRaw.isNotBlank() && lonHemiRaw != "E" && lonHemiRaw != "W") || (lonParsed.first == null && lonRaw.length >= 3))

                // No key, so each card keeps one transformation instance across recompositions.
                val latTransformation = remember { CoordinateVisualTransformation(true) }
                val lonTransformation = remember { CoordinateVisualTransformation(false) }

                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedTextField(
                        value = coordinateLatText(latState),
                        onValueChange = { newValue ->
                            updateLatitude(answers, dto, latState, newValue)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readOnly,
                        label = { Text("Latitudine") },
                        placeholder = { Text("Es. 4530.0N") },
                        supportingText = if (latIsMissingHemi) {
                            {
                                // The last branch covers a valid hemisphere whose degrees failed
                                // to parse. The other two messages name the hemisphere problem
                                // directly.
                                Text(
                                    if (latHemiRaw.isBlank()) "Manca l'emisfero (N o S)"
                                    else if (latHemiRaw != "N" && latHemiRaw != "S") "Emisfero errato: '$latHemiRaw' (deve essere N o S)"
                                    else "Formato non valido",
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        } else {
                            null
                        },
                        isError = latIsMissingHemi,
                        visualTransformation = latTransformation,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next,
                            autoCorrectEnabled = false
                        ),
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = coordinateLonText(lonState),
                        onValueChange = { newValue ->
                            updateLongitude(answers, dto, lonState, newValue)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !readOnly,
                        label = { Text("Longitudine") },
                        placeholder = { Text("Es. 01230.0E") },
                        supportingText = if (lonIsMissingHemi) {
                            {
                                Text(
                                    if (lonHemiRaw.isBlank()) "Manca l'emisfero (E o W)"
                                    else if (lonHemiRaw != "E" && lonHemiRaw != "W") "Emisfero errato: '$lonHemiRaw' (deve essere E o W)"
                                    else "Formato non valido",
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        } else {
                            null
                        },
                        isError = lonIsMissingHemi,
                        visualTransformation = lonTransformation,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                            autoCorrectEnabled = false
                        ),
                        singleLine = true
                    )
                }
            }
            "ORARIO" -> {
                val timeState = remember(index, dto.num) {
                    // Only the first four digits of the stored text are kept, so a saved "12:30"
                    // seeds the field as "1230".
                    mutableStateOf(answer.textValue?.filter { it.isDigit() }?.take(4) ?: "")
                }
                val timeTransformation = remember { TimeVisualTransformation() }
                // Hours are checked once two digits exist, and minutes only at the full four.
                // "2460" therefore passes the hour check (24 is allowed) and fails on minutes.
                val hours = if (timeInputText(timeState).length >= 2) timeInputText(timeState).take(2).toIntOrNull() else null
                val minutes = if (timeInputText(timeState).length == 4) timeInputText(timeState).drop(2).toIntOrNull() else null
                val timeIsError = (hours != null && hours > 24) || (minutes != null && minutes >= 60)
                // When both parts are invalid, as in "2575", only the hour message is shown.
                val timeError = when {
                    hours != null && hours > 24 -> "Ora non valida (00-24)"
                    minutes != null && minutes >= 60 -> "Minuti non validi (00-59)"
                    else -> null
                }

                OutlinedTextField(
                    value = timeInputText(timeState),
                    onValueChange = { newValue ->
                        updateTime(answers, dto, timeState, newValue)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !readOnly,
                    label = { Text("Orario") },
                    placeholder = { Text("HHMM") },
                    supportingText = if (timeIsError && timeError != null) {
                        { Text(timeError, color = MaterialTheme.colorScheme.error) }
                    } else null,
                    isError = timeIsError,
                    visualTransformation = timeTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done,
                        autoCorrectEnabled = false
                    ),
                    singleLine = true
                )
            }
            else -> {
                val numericState = remember(index, dto.num) {
                    mutableStateOf(
                        answer.numericValue?.let { 
                            // A stored zero shows as an empty field, so a saved 0 and no answer
                            // look the same here.
                            if (it.toDouble() == 0.0) "" else it.toString() 
                        } ?: ""
                    )
                }
                OutlinedTextField(
                    value = numericText(numericState),
                    onValueChange = { newValue ->
                        updateNumeric(answers, dto, numericState, newValue)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !readOnly,
                    label = { Text(if (unit.isNotBlank()) "Valore ($unit)" else "Valore numerico") }
                )
            }
        }
        // The verdict appears only in read-only mode and only once a result exists. A null result
        // shows nothing, even when the card is read-only.
        if (readOnly && evaluationResult != null) {
            Spacer(modifier = Modifier.height(4.dp))
            val expectedVal = getExpectedAnswerText(dto)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = if (evaluationResult) "✅ Valido (Entro la tolleranza)" else "❌ Fuori tolleranza",
                    fontWeight = FontWeight.Bold,
                    color = if (evaluationResult) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                // With no expected answer, the header is left out as well.
                if (expectedVal.isNotBlank()) {
                    Text(
                        text = "Valore corretto / Intervallo atteso:",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The expected answer may span several lines, and each one is drawn as its own
                    // Text.
                    expectedVal.split("\n").forEach { line ->
                        Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
