/*
 * Backs a profile edit form: it fills editable Compose state from the session's login data, lets
 * the UI change each field, and submits the form through AccountService. The picture URL the form
 * started with is kept apart from the current picture URI. This lets updateProfile tell whether
 * the picture was deleted, replaced or left unchanged, and it sends image bytes only when the
 * picture was replaced. Progress and outcome go through profileState. A positive response also
 * raises showSuccessDialog and pushes the new details into SessionManager.
 */
package org.solderex.nautica.components.profile

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.icerock.moko.mvvm.viewmodel.ViewModel
import kotlinx.coroutines.launch
import org.solderex.nautica.Config
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.UserProfile
import org.solderex.nautica.network.services.AccountService
import org.solderex.nautica.network.services.ProfileService
import org.solderex.nautica.utils.Resource

class ProfileViewModel(
    val application: Application,
    private val profileService: ProfileService,
    private val accountService: AccountService,
    private val baseUrl: String
) : ViewModel() {

    var profileState by mutableStateOf<Resource<UserProfile>?>(null)
        private set

    var showSuccessDialog by mutableStateOf(false)
        private set

    // Stati per il form
    var username by mutableStateOf("")
        private set
    var firstname by mutableStateOf("")
        private set
    var lastname by mutableStateOf("")
        private set
    var email by mutableStateOf("")
        private set
    var profilePictureUri by mutableStateOf<Uri?>(null)
        private set

    /**
     * The picture URL the form started with, or the last one saved. updateProfile compares it with
     * profilePictureUri to detect a change or a deletion.
     */
    private var initialProfilePictureUrl: String? = null

    fun setInitialProfileData(sessionData: LoginResponse) {
        username = sessionData.user.username
        firstname = sessionData.user.firstname ?: ""
        lastname = sessionData.user.lastname ?: ""
        email = sessionData.user.email
        sessionData.user.profilePic?.let { pic ->
            var imageUrl = pic
            if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                imageUrl = Config.serverUrl("https://www.app-host.example/ulysses/", "images/users//") + imageUrl
            }
            profilePictureUri = Uri.parse(imageUrl)
            initialProfilePictureUrl = imageUrl
        }
    }

    fun clearProfileData() {
        username = ""
        firstname = ""
        lastname = ""
        email = ""
        profilePictureUri = null
        initialProfilePictureUrl = null
        profileState = null
        showSuccessDialog = false
    }

    fun updateProfile() {
        viewModelScope.launch {
            profileState = Resource.Loading()

            // Accedi alle variabili delle State dall'interno del ViewModel
            val isPictureDeleted = profilePictureUri == null && initialProfilePictureUrl != null

            // Controlla se l'immagine attuale è diversa da quella iniziale
            val uriToSend = if (profilePictureUri != null && profilePictureUri.toString() != initialProfilePictureUrl) {
                profilePictureUri
            } else {
                null
            }

            val profilePictureBytes: ByteArray? = uriToSend?.let { uri ->
                try {
                    // A null stream leaves the bytes null, so the update goes out without a new
                    // picture.
                    application.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } catch (e: Exception) {
                    Log.e("ProfileVM", "Errore nella lettura dell'immagine URI: ${e.message}")
                    profileState = Resource.Error("Errore nella lettura del file immagine.", "negative")
                    // Exits the coroutine before the network call. The finally block below is
                    // never reached, so profileState stays Error.
                    return@launch
                }
            }

            try {
                val result = accountService.updateLoginUserProfile(
                    username,
                    firstname,
                    lastname,
                    email,
                    profilePictureBytes,
                    isPictureDeleted
                )

                // Se la risposta è positiva, mostra il popup
                if (result.type == "positive") {
                    showSuccessDialog = true
                    // The saved picture becomes the new baseline, so saving again without changes
                    // does not upload it a second time.
                    if (isPictureDeleted) {
                        initialProfilePictureUrl = null
                    } else if (uriToSend != null) {
                        initialProfilePictureUrl = uriToSend.toString()
                    }
                    // Aggiorna la SessionManager con i nuovi dati utente
                    SessionManager.updateUserDetails(username, email, initialProfilePictureUrl)
                }

                // Whatever the response type, a response without data is shown as an error
                // carrying the server message.
                if (result.data != null) {
                    SessionManager.updateSession(result.data)
                } else {
                    profileState = Resource.Error(result.message, "negative")
                }
            } catch (e: Exception) {
                profileState = Resource.Error("Si è verificato un errore di rete: ${e.localizedMessage}", "negative")
            } finally {
                // Only a state still at Loading becomes Success; an Error set above is kept. So a
                // non-positive response that carries data still ends as Success, just without the
                // dialog.
                if (profileState is Resource.Loading) profileState = Resource.Success()
            }
        }
    }

    // Funzioni per aggiornare gli stati del ViewModel
    fun onUsernameChange(newUsername: String) { username = newUsername }
    fun onFirstnameChange(newFirstname: String) { firstname = newFirstname }
    fun onLastnameChange(newLastname: String) { lastname = newLastname }
    /**
     * The email is stored lowercased while it is typed.
     */
    fun onEmailChange(newEmail: String) { email = newEmail.lowercase() }
    fun onProfilePictureUriChange(newUri: Uri?) { profilePictureUri = newUri }

    // Chiude il popup
    fun dismissSuccessDialog() {
        showSuccessDialog = false
    }
}
