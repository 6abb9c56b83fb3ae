/*
 * Shows an alert dialog for when no more questions can be served, picking its title, message and
 * buttons from the exam and error-review flags. Exam mode takes priority over review mode in both
 * texts. Review mode with no errors gets a congratulation and no restart button.
 */
package org.solderex.nautica.components.quiz

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun NoMoreQuestionsDialog(
    isExamMode: Boolean,
    isErrorReviewMode: Boolean,
    hasErrors: Boolean = true, // Indica se ci sono errori da ripassare
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val title: String
    val text: String
    val showConfirmButton: Boolean

    // Gestione particolare per errorReviewMode senza errori
    if (isErrorReviewMode && !hasErrors) {
        title = "Nessun Errore"
        text = "Congratulazioni! Non ci sono errori da ripassare in questa modalità."
        showConfirmButton = false
    } else {
        title = when {
            isExamMode -> "Impossibile Caricare l'Esame"
            isErrorReviewMode -> "Ripasso Completato"
            else -> "Domande Esaurite"
        }

        text = when {
            isExamMode -> "Non è stato possibile caricare le domande per l'esame. Contatta gli sviluppatori per l'assistenza."
            isErrorReviewMode -> "Hai completato tutti i quiz da ripassare. Vuoi resettare i tuoi progressi e ricominciare?"
            else -> "Hai risposto a tutte le domande per questa categoria. Vuoi resettare i tuoi progressi e ricominciare?"
        }

        // Exam mode hides the restart button and leaves only cancel, while review and normal
        // practice offer a restart.
        showConfirmButton = !isExamMode
    }

    // Tapping outside or pressing back calls onDismiss, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (showConfirmButton) {
                // Confirming runs onConfirm and then onDismiss, so the dialog closes without the
                // caller handling it separately.
                Button(onClick = { onConfirm(); onDismiss() }) {
                    Text("Ricomincia")
                }
            }
        },
        dismissButton = {
            Button(onClick = onDismiss) {
                Text("Annulla")
            }
        },
        title = { Text(title) },
        text = { Text(text, color = MaterialTheme.colorScheme.onSurface) },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
