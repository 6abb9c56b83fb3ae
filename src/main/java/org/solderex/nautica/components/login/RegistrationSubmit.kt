/*
 * Runs one registration attempt for a Compose form. It marks the shared registration state as
 * loading, reads the optional profile image into bytes, sends the form values through the account
 * service, and writes the outcome back into the caller's mutable states. Success clears every
 * input and error field and raises the success dialog. A failed image read, a rejected response or
 * a thrown exception sets an error resource and raises the error dialog instead.
 */
package org.solderex.nautica.components.login

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import org.solderex.nautica.RegistrationResponse
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.utils.Resource

suspend fun submitRegistration(
    accountService: AccountService,
    gdprAcceptedAt: String,
    gdprVersion: String,
    registrationState: MutableState<Resource<RegistrationResponse>>,
    imageUri: MutableState<Uri?>,
    context: Context,
    showErrorDialog: MutableState<Boolean>,
    username: MutableState<String>,
    firstname: MutableState<String>,
    lastname: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    termsAccepted: MutableState<Boolean>,
    usernameError: MutableState<String?>,
    firstnameError: MutableState<String?>,
    lastnameError: MutableState<String?>,
    emailError: MutableState<String?>,
    passwordError: MutableState<String?>,
    confirmPasswordError: MutableState<String?>,
    termsError: MutableState<String?>,
    showSuccessDialog: MutableState<Boolean>
) {
    // Avvia il caricamento
    registrationState.value = Resource.Loading()

    // Convertire l'immagine in un array di byte, se non nullo
    val profilePictureBytes = imageUri.value?.let { uri ->
        try {
            // A null stream from the resolver leaves the bytes null, so registration goes ahead
            // without a picture instead of failing.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            Log.e("Registration", "Errore durante la lettura dell'immagine: ${e.message}")
            registrationState.value = Resource.Error("Errore nel caricamento dell'immagine.", "negative")
            showErrorDialog.value = true
            // Returns before any network call and leaves the form values untouched, so the user
            // can choose another image and retry.
            return
        }
    }

    try {
        val response = accountService.userRegister(
            username = username.value,
            firstname = firstname.value,
            lastname = lastname.value,
            email = email.value,
            password = password.value,
            profilePicture = profilePictureBytes,
            gdprAcceptedAt = gdprAcceptedAt,
            gdprVersion = gdprVersion
        )
        // Only the exact code x0000 counts as success; any other code goes to the error branch,
        // even when it carries a message.
        if (response.code == "x0000") {
            // Passa i dati della risposta al successo
            registrationState.value = Resource.Success(message = response.message, type = response.type)

            // Reset dei campi
            username.value = ""
            firstname.value = ""
            lastname.value = ""
            email.value = ""
            password.value = ""
            confirmPassword.value = ""
            imageUri.value = null
            termsAccepted.value = false

            // Reset errori
            usernameError.value = null
            firstnameError.value = null
            lastnameError.value = null
            emailError.value = null
            passwordError.value = null
            confirmPasswordError.value = null
            termsError.value = null

            // Mostra il dialogo di successo
            showSuccessDialog.value = true
        } else {
            // The server's own message and type are passed through unchanged, and the form fields
            // keep their values for correction.
            registrationState.value = Resource.Error(message = response.message, type = response.type)
            showErrorDialog.value = true
        }
    } catch (e: Exception) {
        // Exceptions from the service call become an error resource with the fixed type negative,
        // so they are not rethrown to the caller.
        registrationState.value = Resource.Error("Si è verificato un errore: ${e.localizedMessage}", type = "negative")
        showErrorDialog.value = true
    }
}
