package org.solderex.nautica.components.quiz.cartography

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

private fun readPrimaryCoordinateText(state: MutableState<String>): String = state.value

private fun readAlternateCoordinateText(state: MutableState<String>): String = state.value

private fun applyPrimaryCoordinateInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    primaryCoordText: MutableState<String>,
    input: String
) {
    // Rimuove tutto tranne lettere e cifre e forza maiuscolo
    val filtered = input.filter { it.isLetterOrDigit() }.uppercase().take(6)
    // The field shows the cleaned text rather than the raw keystrokes, so rejected characters
    // disappear as they are typed.
    writePrimaryCoordinateText(primaryCoordText, filtered)
    
    val (intPart, decPart, label) = parseCoordinateFromRaw(filtered, isSpherical = true)
    // An answer is created on first edit, keyed by the sub-question number. The copy below keeps
    // the time and value fields untouched.
    val current = answers[dto.num] ?: SubQuestionAnswer(num = dto.num)
    // Only the primary fields are replaced, so a secondary coordinate entered earlier survives
    // this edit.
    val coord = current.coordinatePair ?: CoordinatePairInput()
    
    answers[dto.num] = current.copy(
        coordinatePair = coord.copy(
            primaryValue = intPart,
            primaryDecimal = decPart.toDouble(),
            primaryLabel = label
        )
    )
}

private fun applyAlternateCoordinateInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    alternateCoordText: MutableState<String>,
    input: String
) {
    var filtered = input.filter { it.isLetterOrDigit() }.uppercase()
    
    // Se l'utente inserisce spazi o separatori (° o .), normalizza le cifre
    if (input.contains(" ") || input.contains("°") || input.contains(".")) {
        // Separator handling runs only when the raw input held a space, "°" or ".", since the
        // filter above has already stripped those characters out.
        val digits = filtered.filter { it.isDigit() }
        val lab = filtered.filter { it.isLetter() }
        if (digits.length in 3..5) {
            // pad the first two digits to 3, keep the rest and the label -> 0xx ddd lab
            val padded = digits.take(2).padStart(3, '0') + digits.drop(2) + lab
            filtered = padded
        }
    }
    
    // The cap applies after padding. Five digits plus a one-letter label ("012345E") fits exactly,
    // and anything longer is cut from the end, label first.
    filtered = filtered.take(7)
    writeAlternateCoordinateText(alternateCoordText, filtered)
    
    val (intPart, decPart, label) = parseCoordinateFromRaw(filtered, isSpherical = false)
    val current = answers[dto.num] ?: SubQuestionAnswer(num = dto.num)
    val coord = current.coordinatePair ?: CoordinatePairInput()
    
    answers[dto.num] = current.copy(
        coordinatePair = coord.copy(
            secondaryValue = intPart,
            secondaryDecimal = decPart.toDouble(),
            secondaryLabel = label
        )
    )
}

private fun readFallbackCoordinateText(state: MutableState<String>): String = state.value

private fun applyTimeInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    timeText: MutableState<String>,
    input: String
) {
    val filtered = cleanTimeInput(input)
    writeTimeText(timeText, filtered)
    // The stored time is the storage-formatted form, which can differ from the cleaned text shown
    // in the field.
    val formatted = formatTimeForStorage(filtered)
    val current = answers[dto.num] ?: SubQuestionAnswer(num = dto.num)
    answers[dto.num] = current.copy(time = formatted)
}

private fun readDecimalText(state: MutableState<String>): String = state.value

private fun applyDecimalInput(
    answers: SnapshotStateMap<Int, SubQuestionAnswer>,
    dto: CartographySubQuestionDto,
    decimalText: MutableState<String>,
    input: String
) {
    writeDecimalText(decimalText, input)
    val current = answers[dto.num] ?: SubQuestionAnswer(num = dto.num)
    // Partial or non-numeric text such as "" or "-" is stored as null, while the field still shows
    // exactly what was typed.
    answers[dto.num] = current.copy(value = input.toDoubleOrNull())
}

@Composable
internal fun ResultBanner(passed: MutableState<Boolean>) {
    Text(
        text = if (readPassed(passed)) "🎉 Esercizio Superato!" else "❌ Esercizio Non Superato"
    )
}

@Composable
internal fun ResultSummary(validCount: MutableState<Int>, passed: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Totale risposte valide: ${readValidCount(validCount)}")
        Text(
            text = if (readPassed(passed)) {
                "Superato con successo entro le tolleranze."
            } else {
                "Non hai raggiunto il numero minimo di risposte corrette."
            }
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "Puoi accedere alla revisione dello svolgimento e del grafico per verificare i tuoi errori.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
internal fun SubmitButton(
    questions: List<QuizQuestion>,
    showResult: MutableState<Boolean>,
    gridResetTrigger: MutableState<Boolean>,
    answers: SnapshotStateMap<Any, Any>,
    validCount: MutableState<Int>
) {
    // The callback is rebuilt only when the question list changes.
    val onReset = remember(questions) {
        {
            resetAnswers(questions, showResult, gridResetTrigger, answers, validCount)
        }
    }

    Button(onClick = onReset) {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Nuova consegna", fontWeight = FontWeight.ExtraBold)
    }
}

private fun resetAnswers(
    questions: List<QuizQuestion>,
    showResult: MutableState<Boolean>,
    gridResetTrigger: MutableState<Boolean>,
    answers: SnapshotStateMap<Any, Any>,
    validCount: MutableState<Int>
) {
    // The result view is hidden before the grid and answers are reset, and the valid count returns
    // to zero last.
    writeShowResult(showResult, false)
    writeRevealed(gridResetTrigger, true)
    questions.forEach { q -> answers[q.id] = true }
    writeValidCount(validCount, 0)
}

@Composable
internal fun FinishButton(
    onFinish: (Int, Boolean, Long, List<Boolean>) -> Unit,
    answers: SnapshotStateMap<Any, Any>,
    showResult: MutableState<Boolean>,
    validCount: MutableState<Int>,
    passed: MutableState<Boolean>
) {
    // The callback is rebuilt only when onFinish changes.
    val onClick = remember(onFinish) {
        {
            finishQuiz(answers, onFinish, showResult, validCount, passed)
        }
    }

    OutlinedButton(onClick = onClick) {
        Icon(Icons.Default.Done, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Verifica finale", fontWeight = FontWeight.ExtraBold)
    }
}

private fun finishQuiz(
    answers: SnapshotStateMap<Any, Any>,
    onFinish: (Int, Boolean, Long, List<Boolean>) -> Unit,
    showResult: MutableState<Boolean>,
    validCount: MutableState<Int>,
    passed: MutableState<Boolean>
) {
    writeShowResult(showResult, false)
    // Every answer's pairs are flattened into one list in map iteration order, and only the
    // Boolean of each pair is kept. An empty map yields an empty list.
    val results = answers.values.flatMap { answer ->
        val cAns = answer as List<Pair<String, Boolean>>
        cAns.map { it.second }
    }
    onFinish(
        readValidCount(validCount),
        readPassed(passed),
        0L,
        results
    )
}

private fun writePrimaryCoordinateText(state: MutableState<String>, formatted: String) {
    state.value = formatted
}

private fun writeAlternateCoordinateText(state: MutableState<String>, formatted: String) {
    state.value = formatted
}

private fun writeTimeText(state: MutableState<String>, formatted: String) {
    state.value = formatted
}

private fun writeDecimalText(state: MutableState<String>, input: String) {
    state.value = input
}

private fun readSessionState(state: State<CartographySessionState>): CartographySessionState = state.value
