package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function4
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

private fun latitudeText(state: MutableState<String>): String = state.value

private fun longitudeText(state: MutableState<String>): String = state.value

// Latitude field: keeps letters and digits only, upper-cased, at most 6 characters
private fun onLatitudeInput(
    map: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    input: String,
) {
    val cleaned = input.filter { it.isDigit() || it.isLetter() }.uppercase().take(6)
    setLatitudeText(state, cleaned)
    val (degrees, minutes, direction) = parseCoordinateFromRaw(cleaned, true)
    // A missing entry starts a fresh answer. Copying the existing one keeps its other fields, such
    // as the longitude half of the pair, when only latitude changes.
    val answer = map[dto.num] ?: SubQuestionAnswer(dto.num)
    val pair = answer.coordinatePair ?: CoordinatePairInput()
    // Assigning a new value into the snapshot map is what makes readers of this entry see the
    // change.
    map[dto.num] = answer.copy(
        coordinatePair = pair.copy(latDegrees = degrees, latMinutes = minutes, latDirection = direction)
    )
}

// Longitude field: keeps letters and digits only, upper-cased, at most 7 characters
private fun onLongitudeInput(
    map: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    input: String,
) {
    var cleaned = input.filter { it.isDigit() || it.isLetter() }.uppercase()
    // Typed with separators: pad the degrees to three digits
    if (input.contains(" ") || input.contains("°") || input.contains(".")) {
        val digits = cleaned.filter { it.isDigit() }
        val letters = cleaned.filter { it.isLetter() }
        // Only three to five digits count as a degrees-and-minutes entry that lacks a leading
        // zero. The first two digits are taken as degrees and padded to three: "12 30 E" becomes
        // "1230E", then "01230E". Letters are always moved after the digits.
        if (digits.length in 3 until 6) {
            cleaned = digits.take(2).padStart(3, '0') + digits.drop(2) + letters
        }
    }
    // The cap is applied after padding, so the padded form gets the seven characters. That is one
    // more than latitude, for the three-digit degrees.
    val limited = cleaned.take(7)
    setLongitudeText(state, limited)
    val (degrees, minutes, direction) = parseCoordinateFromRaw(limited, false)
    val answer = map[dto.num] ?: SubQuestionAnswer(dto.num)
    val pair = answer.coordinatePair ?: CoordinatePairInput()
    map[dto.num] = answer.copy(
        coordinatePair = pair.copy(lonDegrees = degrees, lonMinutes = minutes, lonDirection = direction)
    )
}

private fun timeText(state: MutableState<String>): String = state.value

private fun onTimeInput(
    map: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    input: String,
) {
    val cleaned = cleanTimeInput(input)
    setTimeText(state, cleaned)
    // The field shows the cleaned text, while the answer stores the formatted form.
    val stored = formatTimeForStorage(cleaned)
    val answer = map[dto.num] ?: SubQuestionAnswer(dto.num)
    map[dto.num] = answer.copy(timeValue = stored)
}

private fun numericText(state: MutableState<String>): String = state.value

private fun onNumericInput(
    map: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    state: MutableState<String>,
    value: String,
) {
    setNumericText(state, value)
    val answer = map[dto.num] ?: SubQuestionAnswer(dto.num)
    // Text that is not a number is still shown, but it stores a null numeric value.
    map[dto.num] = answer.copy(numericValue = value.toDoubleOrNull())
}

@Composable
private fun resultHeadline(state: MutableState<Boolean>) {
    val passed = isPassed(state)
    Text(
        if (passed) "🎉 Esercizio Superato!" else "❌ Esercizio Non Superato",
    )
}

@Composable
private fun resultDetails(state: MutableState<Int>, state1: MutableState<Boolean>) {
    val vCount = validCount(state)
    val passed = isPassed(state1)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Totale risposte valide: $vCount", )
        Text(
            if (passed) "Superato con successo entro le tolleranze." else "Non hai raggiunto il numero minimo di risposte corrette.",
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Puoi accedere alla revisione dello svolgimento e del grafico per verificare i tuoi errori.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun resetButton(
    list: List<QuizQuestion>,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    map: SnapshotStateMap<String, Boolean>,
    state2: MutableState<Int>,
) {
    val onClick = remember<() -> Unit>(list) {
        {
            setFeedbackVisible(state, false)
            setRevealed(state1, true)

            // Every question id is set to true, and the correct count is reset to zero.
            list.forEach { map[it.id] = true }

            setCorrectCount(state2, 0)
        }
    }
    Button(onClick = onClick) {
        Text("NUOVA SIMULAZIONE")
    }
}

@Composable
private fun submitButton(
    function: Function4<Int, Boolean, Long, List<Boolean>, Unit>,
    map: SnapshotStateMap<String, List<Pair<String, Boolean>>>,
    state: MutableState<Boolean>,
    state1: MutableState<Int>,
    state2: MutableState<Boolean>,
) {
    val onClick = remember<() -> Unit>(function) {
        {
            setFeedbackVisible(state, false)

            // Each pair's string is dropped, and only its boolean is passed on, in the map's
            // iteration order.
            val isCorrectList = map.values.flatten().map { it.second }

            // The third argument is always zero here.
            function.invoke(validCount(state1), isPassed(state2), 0L, isCorrectList)
        }
    }
    OutlinedButton(onClick = onClick) {
        Text("INVIA")
    }
}

private fun setLatitudeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLongitudeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTimeText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNumericText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun sessionStateOf(state: State<CartographySessionState>): CartographySessionState = state.value
