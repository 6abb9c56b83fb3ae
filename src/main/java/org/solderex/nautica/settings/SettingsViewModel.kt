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
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val response = settingsService.getNotificationSettings()

            // Only the code "x0000" counts as success; any other code goes to the error branch.
            if (response.code == "x0000") {
                // Successo! Aggiorniamo lo stato delle notifiche.
                response.data?.let { data ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            pushEnabled = data.pushEnabled ?: false,
                            emailEnabled = data.emailEnabled ?: false
                        )
                    }
                } ?: _uiState.update { it.copy(isLoading = false) }
            } else {
                // Errore! Prepariamo un evento di feedback per la UI.
                _uiState.update {
                    // Only the initial load treats an expired session specially, closing the
                    // screen instead of showing a toast.
                    if (response.code == "xAUTH_EXPIRED") {
                        it.copy(isLoading = false, event = SettingsUiState.Event.CloseScreen(response.message))
                    } else {
                        it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(response.message))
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
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val request = UpdateNotificationSettingsRequest(push, email)

            val response = settingsService.updateNotificationSettings(request)

            // The flags in the state change only after the server confirms, so the switches show
            // confirmed values.
            if (response.code == "x0000") {
                // Successo! Aggiorniamo lo stato con i valori passati e aggiungiamo un evento di conferma.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        pushEnabled = push,
                        emailEnabled = email,
                        event = SettingsUiState.Event.ShowToast("Notifiche $type aggiornate.")
                    )
                }
            } else {
                // Errore! Aggiungiamo un evento per mostrare il messaggio di errore.
                // On failure the flags keep their previous values and only a toast is shown.
                _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(response.message)) }
            }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val response = settingsService.deleteAccount()

            if (response.code == "x0000") {
                // Successo! Emettiamo l'evento di account eliminato.
                _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.AccountDeleted) }
            } else {
                // Errore! Mostriamo un messaggio.
                _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(response.message)) }
            }
        }
    }

    /**
     * The link, expiry and emailed flag stored here are what downloadPersonalData reads later.
     */
    fun requestPersonalData() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val response = settingsService.requestPersonalData()

            if (response.code == "x0000") {
                // Successo! Aggiorniamo lo stato e mostriamo un messaggio di conferma.
                response.data?.let { data ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            downloadLink = data.download_link,
                            downloadLinkExpiresAt = data.expires_at,
                            emailed = data.emailed,
                            event = SettingsUiState.Event.ShowToast("Richiesta inviata. Appena disponibile la riceverai via mail.")
                        )
                    }
                } ?: _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(response.message)) }
            } else {
                // Errore! Mostriamo il messaggio.
                _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast(response.message)) }
            }
        }
    }

    fun downloadPersonalData() {
        viewModelScope.launch {
            // The DownloadLinkAvailable event is emitted before the download starts, not after it
            // finishes.
            _uiState.update { it.copy(isLoading = true, event = SettingsUiState.Event.DownloadLinkAvailable) }
            // Requires downloadLink to be set by a successful requestPersonalData; with no link,
            // the !! throws inside the coroutine.
            val downloadUrl = uiState.value.downloadLink!!
            val stateText = uiState.value.toString()
            val outputFilename = downloadUrl.substringAfterLast('/')

            val onProgress: (Long, Long) -> Unit = { bytesDownloaded, totalBytes ->
            }
            // The file is kept in the app's Download folder, where the user can open it.
            try {
                val bytes = settingsService.downloadGdprZip(downloadUrl, stateText, outputFilename, onProgress)
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), outputFilename)
                withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast("Dati scaricati in ${file.absolutePath}")) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, event = SettingsUiState.Event.ShowToast("Download non riuscito: ${e.message}")) }
            }
        }
    }

    /**
     * The UI must call this after handling an event, or the same event stays in the state and is
     * delivered again.
     */
    fun onEventConsumed() {
        _uiState.update { it.copy(event = null) }
    }
}
