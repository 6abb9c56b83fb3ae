/*
 * Shows a terms-acceptance step for a signed-in email address, where a checkbox must be ticked
 * before the accept button is enabled. Pressing accept passes the temporary token to a view model
 * supplied by Koin. The view model reports back through its uiEvent stream: a TermsAccepted event
 * hands its LoginResponse to the caller's callback, and each handled event is then cleared. The
 * two link spans in the checkbox label open their attached addresses through the platform URI
 * handler, while cancel only calls the caller's callback.
 */
package org.solderex.nautica.components.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import org.solderex.nautica.LoginResponse

@Composable
fun TermsAcceptanceScreen(
    email: String,
    tempToken: String,
    onTermsAccepted: (sessionData: LoginResponse) -> Unit,
    onCancel: () -> Unit
) {
    // koinViewModel ties the instance to the current view-model store owner, so the same view
    // model, its loading flag and its event stream outlive recompositions of this screen.
    val viewModel: TermsAcceptanceViewModel = koinViewModel()

    // Stato per la checkbox di accettazione
    val areTermsAccepted = remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    // Definiamo il testo per l'etichetta con i link cliccabili
    val termsAndPrivacyText = buildAnnotatedString {
        append("Ho letto e accetto i ")
        // The annotation covers everything appended until the matching pop, and its tag is the key
        // the click handler below searches for.
        pushStringAnnotation(tag = "TERMS_AND_CONDITIONS", annotation = "https://legal-pages.example/app/termini")
        withStyle(style = SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)) {
            append("Termini e Condizioni")
        }
        // Closing the annotation here keeps the connecting text after it from being clickable.
        // Without this pop, the terms annotation would stretch to the end of the string.
        pop()
        append(" e l'")
        pushStringAnnotation(tag = "PRIVACY_POLICY", annotation = "https://legal-pages.example/app/privacy")
        withStyle(style = SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)) {
            append("Informativa sulla Privacy")
        }
        pop()
    }

    // Ascolta gli eventi dalla UI (navigazione o errore)
    LaunchedEffect(key1 = viewModel) {
        // The effect is keyed on viewModel, so it starts once and handles each event uiEvent
        // emits.
        viewModel.uiEvent.collect { it?.let { event ->
            when (event) {
                is TermsAcceptanceUiEvent.TermsAccepted -> {
                    // Passa il risultato finale alla navigazione
                    onTermsAccepted(event.sessionData)
                    // Null values coming from uiEvent are skipped by the let above. The clear runs
                    // only after the callback, so navigation receives the session data first.
                    viewModel.clearUiEvent()
                }
                is TermsAcceptanceUiEvent.ShowError -> {
                    // Per semplicità, resettiamo solo l'evento
                    viewModel.clearUiEvent()
                }
            }
        } }
    }

    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Benvenuto, $email!",
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.height(16.dp))
        Text("Abbiamo aggiornato i nostri Termini di Servizio e l'Informativa Privacy. Per continuare a utilizzare le funzionalità didattiche e i quiz, è necessario prenderne visione e confermare l'accettazione.")

        Spacer(Modifier.height(24.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = areTermsAccepted.value,
                onCheckedChange = { areTermsAccepted.value = it }
            )
            Spacer(Modifier.width(8.dp))
            // The click offset is a character index into the label. Asking for annotations from
            // offset to offset returns only spans that cover that character, so a click on the
            // leading plain text (offset 0, for example) matches neither tag and does nothing.
            ClickableText(
                text = termsAndPrivacyText,
                style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                onClick = { offset ->
                    // Gestisce il click sui link
                    termsAndPrivacyText.getStringAnnotations("TERMS_AND_CONDITIONS", offset, offset)
                        .firstOrNull()?.let {
                            uriHandler.openUri(it.item)
                        }
                    termsAndPrivacyText.getStringAnnotations("PRIVACY_POLICY", offset, offset)
                        .firstOrNull()?.let {
                            uriHandler.openUri(it.item)
                        }
                }
            )
        }

        Spacer(Modifier.height(24.dp))

        // The button is enabled only while the box is ticked and no request is loading, which
        // stops a second acceptTerms call while one is already running.
        Button(
            onClick = { viewModel.acceptTerms(tempToken) },
            enabled = areTermsAccepted.value && !viewModel.isLoading.value
        ) {
            Text("Accetta e Continua")
        }
        // Cancelling goes straight to the caller and never touches the view model.
        TextButton(
            onClick = onCancel
        ) {
            Text("Annulla")
        }
    }
}
