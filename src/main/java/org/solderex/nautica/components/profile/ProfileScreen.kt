/*
 * Renders a profile editing screen backed by ProfileViewModel, whose username, first name, last
 * name, email, picture URI, request state and dialog flag drive every part of the layout. On first
 * composition the editable values are captured as a baseline, and checkChanges compares the
 * current values against it to decide whether saving is enabled. A picture chosen through the
 * system content picker goes both into local state and into the view model. Saving calls
 * updateProfile; while profileState is Resource.Loading the fields turn read-only and the button
 * shows a spinner. Success opens a dialog that also closes the screen, and other messages appear
 * under the button.
 */
package org.solderex.nautica.components.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.rememberAsyncImagePainter
import org.solderex.nautica.utils.Resource

/**
 * Composable per la schermata profilo utente.
 *
 * @param [viewModel] view model utente
 * @param [onCloseProfile] callback
 */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel = viewModel(),
    onCloseProfile: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Enables the save button; it is written only by the picker callback and by checkChanges.
    var hasChanges by remember { mutableStateOf(false) }
    // The baseline values come from the view model at first composition and are never reassigned,
    // so later view-model updates do not move them.
    val initialUsername by remember { mutableStateOf(viewModel.username) }
    val initialFirstname by remember { mutableStateOf(viewModel.firstname) }
    val initialLastname by remember { mutableStateOf(viewModel.lastname) }
    val initialProfilePictureUri by remember { mutableStateOf(viewModel.profilePictureUri) }
    // Holds the picture to preview; null until the picker returns or the effect below copies the
    // view model's URI.
    var selectedImageUri by remember { mutableStateOf<Uri?>(null) }
    // GetContent hands back null when the user cancels, and the let block skips that case, so
    // cancelling leaves every value unchanged.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        uri?.let {
            selectedImageUri = it
            viewModel.onProfilePictureUriChange(it)
            // Set directly so the button reacts at once; the selectedImageUri effect then
            // recomputes the same flag from the baseline.
            hasChanges = true
        }
    }

    // Effetto per caricare l'immagine profilo corrente se esiste
    LaunchedEffect(viewModel.profilePictureUri) {
        // Keyed on the view model's URI, so it runs on first composition and again whenever
        // onProfilePictureUriChange or a load replaces it; a null URI leaves selectedImageUri as
        // it was.
        viewModel.profilePictureUri?.let {
            selectedImageUri = Uri.parse(it.toString())
        }
    }

    // Effetto per tracciare le modifiche ai campi editabili
    LaunchedEffect(viewModel.username) {
        // Each effect is keyed on one field, so a change to that field from any source, not only
        // typing, reruns the comparison.
        checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
    }
    LaunchedEffect(viewModel.firstname) {
        checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
    }
    LaunchedEffect(viewModel.lastname) {
        checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
    }
    // Covers picture changes from both the picker and the effect above.
    LaunchedEffect(selectedImageUri) {
        checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
    }

    // Both the dismiss request and the OK button clear the view model flag before calling
    // onCloseProfile, so the dialog does not reappear on the next recomposition.
    if (viewModel.showSuccessDialog) {
        AlertDialog(
            onDismissRequest = {
                viewModel.dismissSuccessDialog()
                onCloseProfile()
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.dismissSuccessDialog()
                    onCloseProfile()
                }) {
                    Text("OK")
                }
            },
            title = { Text("Profilo Aggiornato") },
            text = { Text(viewModel.profileState?.message ?: "Profilo aggiornato con successo.") },
        )
    }

    // Recomputed on every recomposition, so the fields, button and message below follow the
    // request state without extra bookkeeping.
    val isLoading = viewModel.profileState is Resource.Loading

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f))
            .padding(16.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Intestazione
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Il Mio Profilo",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            IconButton(onClick = onCloseProfile) {
                Icon(Icons.Default.Close, "Chiudi")
            }
        }
        Spacer(modifier = Modifier.height(24.dp))

        // Immagine profilo dal telefono o segnaposto
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                .clickable { launcher.launch("image/*") },
            contentAlignment = Alignment.Center,
        ) {
            // Preview priority: local selection first, then the view model's URI (visible before
            // the effect copies it), then the placeholder icon.
            if (selectedImageUri != null) {
                Image(
                    painter = rememberAsyncImagePainter(selectedImageUri),
                    contentDescription = "Immagine Profilo Selezionata",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (viewModel.profilePictureUri != null) {
                Image(
                    painter = rememberAsyncImagePainter(viewModel.profilePictureUri),
                    contentDescription = "Immagine Profilo Caricata",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    imageVector = Icons.Default.AccountCircle, // Segnaposto per l'icona dell'immagine
                    contentDescription = "Immagine Profilo Placeholder",
                    modifier = Modifier.size(80.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Tocca per scegliere un'immagine",
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(modifier = Modifier.height(24.dp))

        // Campi di input
        OutlinedTextField(
            value = viewModel.username,
            onValueChange = {
                viewModel.onUsernameChange(it)
                checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
            },
            label = { Text("Nome Utente") },
            modifier = Modifier.fillMaxWidth(),
            readOnly = isLoading,
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = viewModel.firstname,
            onValueChange = {
                viewModel.onFirstnameChange(it)
                checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
            },
            label = { Text("Nome") },
            modifier = Modifier.fillMaxWidth(),
            readOnly = isLoading,
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = viewModel.lastname,
            onValueChange = {
                viewModel.onLastnameChange(it)
                checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
            },
            label = { Text("Cognome") },
            modifier = Modifier.fillMaxWidth(),
            readOnly = isLoading,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // checkChanges never compares email, and the field is always read-only, so this field
        // cannot enable saving.
        OutlinedTextField(
            value = viewModel.email,
            onValueChange = {
                viewModel.onEmailChange(it)
                checkChanges(viewModel, initialUsername, initialFirstname, initialLastname, initialProfilePictureUri, selectedImageUri) { hasChanges = it }
            },
            label = { Text("Email") },
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
        )
        Spacer(modifier = Modifier.height(24.dp))

        // Pulsante di salvataggio
        Button(
            onClick = { viewModel.updateProfile() },
            enabled = !isLoading && hasChanges,
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Text("Salva Modifiche")
            }
        }
        // Both are null when profileState is null, which hides the feedback block below.
        val message = viewModel.profileState?.message
        val type = viewModel.profileState?.type

        // Feedback/Errore
        if (!isLoading && message != null && !viewModel.showSuccessDialog) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = message,
                color = when (type) {
                    "negative" -> MaterialTheme.colorScheme.error
                    "positive" -> Color.Green.copy(alpha = 0.7f)
                    else -> MaterialTheme.colorScheme.primary
                },
            )
        }
    }
}

/**
 * Funzione per la verifica dei cambiamenti nei campi del profile
 */
private fun checkChanges(
    model: ProfileViewModel,
    initialUsername: String,
    initialFirstname: String,
    initialLastname: String,
    initialProfilePictureUri: android.net.Uri?,
    selectedImageUri: Uri?,
    onChangeDetected: (Boolean) -> Unit,
) {
    // True when any of the four values differs from its baseline; strings and URIs are compared
    // with equals. For example, with baseline username "mario", typing "mario2" gives true, and
    // typing back to "mario" gives false again if nothing else changed. When the effect copies an
    // unchanged stored URI into selectedImageUri, it equals the baseline and adds no change.
    onChangeDetected(
        model.username != initialUsername ||
            model.firstname != initialFirstname ||
            model.lastname != initialLastname ||
            selectedImageUri != initialProfilePictureUri,
    )
}
