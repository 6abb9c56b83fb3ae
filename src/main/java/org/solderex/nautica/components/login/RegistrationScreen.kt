/*
 * Registration form whose field values, error messages, picked picture, request state and dialog
 * flags are all remembered MutableState holders. The holders themselves, not their values, go to
 * RegistrationField, which edits them in place. They also go to submitRegistration, which gets
 * every holder along with the service, context, timestamp and terms version. Pressing the button
 * validates every field first and launches submitRegistration only when no error is set. The two
 * dialogs at the end follow their flags and show the message from registrationState.
 */
package org.solderex.nautica.components.login

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import java.time.Instant
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.solderex.nautica.Config
import org.solderex.nautica.RegistrationResponse
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.utils.Resource

/**
 * Registration form: the fields are checked here, then submitRegistration sends them with the
 * optional picture and the time and version of the terms accepted.
 */
@Composable
fun RegistrationScreen(
    onRegistrationSuccess: () -> Unit,
    onBack: () -> Unit
) {
    // Taken from the Koin container and passed on to submitRegistration.
    val accountService: AccountService = koinInject()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts as an argument-less Success rather than Loading, so at first the button is enabled
    // and shows its label; Loading disables it and swaps the label for a spinner.
    val registrationState = remember { mutableStateOf<Resource<RegistrationResponse>>(Resource.Success()) }
    // Null until a picture is picked; while null, the circle shows the placeholder icon.
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    // Read at the end of the composable to show the dialogs; here only the dialogs' own buttons
    // set them back to false.
    val showErrorDialog = remember { mutableStateOf(false) }
    val showSuccessDialog = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val firstname = remember { mutableStateOf("") }
    val lastname = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val termsAccepted = remember { mutableStateOf(false) }
    // Null means the field passed its last check; RegistrationField turns a non-null value into
    // error styling and supporting text.
    val usernameError = remember { mutableStateOf<String?>(null) }
    val firstnameError = remember { mutableStateOf<String?>(null) }
    val lastnameError = remember { mutableStateOf<String?>(null) }
    val emailError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }
    val confirmPasswordError = remember { mutableStateOf<String?>(null) }
    val termsError = remember { mutableStateOf<String?>(null) }
    // GetContent returns null when the user backs out of the picker; the let skips that case, so
    // an earlier picture is kept.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { imageUri.value = it }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Registrazione", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        // A 96 dp tappable circle that opens the picker filtered to image MIME types; the clip
        // also rounds the picked picture to the circle.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .clickable { launcher.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            if (imageUri.value != null) {
                // Crop scales the picture to fill the circle and cuts off whatever overflows,
                // instead of leaving empty bands.
                Image(
                    painter = rememberAsyncImagePainter(imageUri.value),
                    contentDescription = "Foto Profilo",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(Icons.Filled.AccountCircle, "Aggiungi foto profilo", Modifier.size(80.dp))
            }
        }
        RegistrationField("Nome Utente", username, usernameError)
        RegistrationField("Nome", firstname, firstnameError)
        RegistrationField("Cognome", lastname, lastnameError)
        RegistrationField("Email", email, emailError)
        RegistrationField("Password", password, passwordError, isPassword = true)
        RegistrationField("Conferma Password", confirmPassword, confirmPasswordError, isPassword = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = termsAccepted.value, onCheckedChange = { termsAccepted.value = it })
            Text("Accetto i Termini e Condizioni e l'Informativa sulla Privacy")
        }
        termsError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(16.dp))
        // All seven checks run on every tap before the result is tested, so every invalid field is
        // marked at once and fixed fields lose their old message. The confirmation only compares
        // strings: password abc with confirmation abd sets its error. Two blank fields pass this
        // check and fail only on the password check.
        Button(
            onClick = {
                usernameError.value = if (username.value.isBlank()) "Il nome utente è obbligatorio" else null
                firstnameError.value = if (firstname.value.isBlank()) "Il nome è obbligatorio" else null
                lastnameError.value = if (lastname.value.isBlank()) "Il cognome è obbligatorio" else null
                emailError.value = if (email.value.isBlank()) "L'email è obbligatoria" else null
                passwordError.value = if (password.value.isBlank()) "La password è obbligatoria" else null
                confirmPasswordError.value =
                    if (confirmPassword.value != password.value) "Le password non coincidono" else null
                termsError.value = if (!termsAccepted.value) "Devi accettare i termini per registrarti" else null
                val errors = listOf(
                    usernameError, firstnameError, lastnameError, emailError, passwordError,
                    confirmPasswordError, termsError
                )
                if (errors.all { it.value == null }) {
                    // Runs in the screen's remembered scope. The acceptance time is the current
                    // instant as an ISO-8601 UTC string, taken at the tap, and it is sent with
                    // Config.GDPR_VERSION.
                    coroutineScope.launch {
                        submitRegistration(
                            accountService, Instant.now().toString(), Config.GDPR_VERSION, registrationState,
                            imageUri, context, showErrorDialog, username, firstname, lastname, email, password,
                            confirmPassword, termsAccepted, usernameError, firstnameError, lastnameError,
                            emailError, passwordError, confirmPasswordError, termsError, showSuccessDialog
                        )
                    }
                }
            },
            enabled = registrationState.value !is Resource.Loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            // While Loading the button is disabled, so further taps are ignored until the request
            // state changes.
            if (registrationState.value is Resource.Loading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Text("Registrati")
            }
        }
        TextButton(onClick = onBack) { Text("Indietro") }
    }

    // An empty onDismissRequest makes OK the only way out; it hides the dialog and then calls
    // onRegistrationSuccess. A null message shows as empty text.
    if (showSuccessDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(onClick = {
                    showSuccessDialog.value = false
                    onRegistrationSuccess()
                }) { Text("OK") }
            },
            title = { Text("Registrazione completata") },
            text = { Text(registrationState.value.message ?: "") }
        )
    }
    // Unlike the success dialog, this one closes on Back or an outside tap, and the form keeps its
    // values for another try.
    if (showErrorDialog.value) {
        AlertDialog(
            onDismissRequest = { showErrorDialog.value = false },
            confirmButton = { Button(onClick = { showErrorDialog.value = false }) { Text("OK") } },
            title = { Text("Registrazione non riuscita") },
            text = { Text(registrationState.value.message ?: "") }
        )
    }
}

/**
 * Writes straight into the caller's holders. When error is null, supportingText is null too, so no
 * supporting row is laid out under the field.
 */
@Composable
private fun RegistrationField(
    label: String,
    value: MutableState<String>,
    error: MutableState<String?>,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        isError = error.value != null,
        supportingText = error.value?.let { { Text(it) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
