package org.solderex.nautica.settings

import android.content.Context
import android.os.Environment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import java.io.File
import org.solderex.nautica.UpdateNotificationSettingsRequest
import org.solderex.nautica.network.services.SettingsService

/**
 * Every operation sets isLoading to true before its call and back to false when the response
 * arrives.
 */
class SettingsViewModel(
    private val settingsService: SettingsService,
    private val context: Context
) : ViewModel() {

    // Il nostro unico StateFlow che contiene TUTTO lo stato della UI
    private val _uiState = MutableStateFlow(SettingsUiState())
    var uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    // Al momento della creazione, carichiamo subito lo stato delle notifiche
    init {
        loadSettings()
    }

    // Funzione per caricare le impostazioni iniziali
    private fun loadSettings() {
        val uiState = _uiState
        viewModelScope.launch {
            uiState.update { it.copy(isLoading = true) }
            val response = settingsService.getNotificationSettings()

            // Only the code "x0000" counts as success; any other code goes to the error branch.
            if (response.code == "x0000") {
                // Successo! Aggiorniamo lo stato delle notifiche.
                response.data?.let { data ->
                    uiState.update {
                        it.copy(
                            isLoading = false,
                            pushEnabled = data.pushEnabled ?: false,
                            emailEnabled = data.emailEnabled ?: false
                        )
                    }
                } ?: uiState.update { it.copy(isLoading = false) }
            } else {
                // Errore! Prepariamo un evento di feedback per la UI.
                val message = response.message
                val errorCode = response.code
                uiState.update {
                    // Only the initial load treats an expired session specially, closing the
                    // screen instead of showing a toast.
                    if (errorCode == "xAUTH_EXPIRED") {
                        it.copy(isLoading = false, event = SettingsUiState.Event.CloseScreen(message))
                    } else {
                        it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(message))
                    }
                }
            }
        }
    }

    // Chiamato quando l'utente tocca lo switch delle notifiche PUSH
    fun onPushNotificationChange(isEnabled: Boolean) {
        // The request always carries both flags, so the email flag is resent with its current
        // value from the state.
        updateSettings(
            push = isEnabled,
            email = _uiState.value.emailEnabled,
            type = "Push"
        )
    }

    // Chiamato quando l'utente tocca lo switch delle notifiche EMAIL
    fun onEmailNotificationChange(isEnabled: Boolean) {
        // The push flag is resent with its current value, so only the email setting changes.
        updateSettings(
            push = _uiState.value.pushEnabled,
            email = isEnabled,
            type = "Email"
        )
    }

    // Funzione generica e riutilizzabile per aggiornare le impostazioni (usata da entrambi gli switch)
    fun updateSettings(push: Boolean, email: Boolean, type: String) {
        val uiState = _uiState
        viewModelScope.launch {
            uiState.update { it.copy(isLoading = true) }
            val request = UpdateNotificationSettingsRequest(push, email)

            val response = settingsService.updateNotificationSettings(request)

            // The flags in the state change only after the server confirms, so the switches show
            // confirmed values.
            if (response.code == "x0000") {
                // Successo! Aggiorniamo lo stato con i valori passati e aggiungiamo un evento di conferma.
                uiState.update {
                    it.copy(
                        isLoading = false,
                        pushEnabled = push,
                        emailEnabled = email,
                        event = SettingsUiState.Event.ShowToast("Notifiche $type aggiornate.")
                    )
                }
            } else {
                // Errore! Aggiungiamo un evento per mostrare il messaggio di errore.
                val message = response.message
                val errorCode = response.code
                // On failure the flags keep their previous values and only a toast is shown.
                uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(message)) }
            }
        }
    }

    fun deleteAccount() {
        val uiState = _uiState
        viewModelScope.launch {
            uiState.update { it.copy(isLoading = true) }
            val response = settingsService.deleteAccount()

            if (response.code == "x0000") {
                // Successo! Emettiamo l'evento di account eliminato.
                uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.AccountDeleted) }
            } else {
                // Errore! Mostriamo un messaggio.
                val message = response.message
                val errorCode = response.code
                uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(message)) }
            }
        }
    }

    /**
     * The link, expiry and emailed flag stored here are what downloadPersonalData reads later.
     */
    fun requestPersonalData() {
        val uiState = _uiState
        viewModelScope.launch {
            uiState.update { it.copy(isLoading = true) }
            val response = settingsService.requestPersonalData()

            if (response.code == "x0000") {
                // Successo! Aggiorniamo lo stato e mostriamo un messaggio di conferma.
                response.data?.let { data ->
                    uiState.update {
                        it.copy(
                            isLoading = false,
                            downloadLink = data.download_link,
                            downloadLinkExpiresAt = data.expires_at,
                            emailed = data.emailed,
                            event = SettingsUiState.Event.ShowToast("Richiesta inviata. Appena disponibile la riceverai via mail.")
                        )
                    }
                } ?: uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(response.message)) }
            } else {
                // Errore! Mostriamo il messaggio.
                val message = response.message
                val errorCode = response.code
                uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(message)) }
            }
        }
    }

    fun downloadPersonalData() {
        val uiState = _uiState
        viewModelScope.launch {
            // The DownloadLinkAvailable event is emitted before the download starts, not after it
            // finishes.
            uiState.update { it.copy(isLoading = true, event = SettingsUiState.Event.DownloadLinkAvailable) }
            // Requires downloadLink to be set by a successful requestPersonalData; with no link,
            // the !! throws inside the coroutine.
            val downloadUrl = this@SettingsViewModel.uiState.value.downloadLink!!
            val timestamp = this@SettingsViewModel.uiState.value.toString()
            val outputFilename = downloadUrl.substringAfterLast('/')

            val onProgress: (Long, Long) -> Unit = { bytesDownloaded, totalBytes ->
            }
            // The file is kept in the app's Download folder, where the user can open it.
            try {
                val bytes = settingsService.downloadGdprZip(downloadUrl, timestamp, outputFilename, onProgress)
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), outputFilename)
                withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast("Dati scaricati in ${file.absolutePath}")) }
            } catch (e: Exception) {
                uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast("Download non riuscito: ${e.message}")) }
            }
        }
    }

    /**
     * The UI must call this after handling an event, or the same event stays in the state and is
     * delivered again.
     */
    fun onEventConsumed() {
        val uiState = _uiState
        uiState.update { it.copy(event = null) }
    }
}
