/*
 * Keeps the login session in an encrypted preferences file and mirrors it in two state flows,
 * authState and loginResponse. initialize must run first: it builds the encrypted store and loads
 * any saved session, and getPrefs throws until it has succeeded. Saves, profile updates and token
 * updates all go through saveLoginResponse, which persists the JSON and then updates both flows.
 * clearLoginResponse removes the stored entry, resets both flows and resets the shared HTTP
 * client.
 */
package org.solderex.nautica

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SessionManager {

    private const val PREFS_FILE_NAME = "secure_auth_prefs"
    private const val KEY_SESSION_DATA = "session_data"

    /**
     * Unknown keys are ignored so that stored JSON with fields LoginResponse lacks still decodes,
     * instead of falling into the catch that wipes the session.
     */
    private val jsonConfig = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    /**
     * Null until initialize succeeds; after a failure it stays null, so saves throw inside
     * getPrefs and clearLoginResponse skips the store.
     */
    private var encryptedSharedPreferences: SharedPreferences? = null

    /**
     * Starts LOGGED_OUT and becomes LOGGED_IN only after a session is loaded or saved.
     */
    private val _authState = MutableStateFlow(AuthState.LOGGED_OUT)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    private val _loginResponse = MutableStateFlow<LoginResponse?>(null)
    val loginResponse: StateFlow<LoginResponse?> = _loginResponse.asStateFlow()

    fun initialize(context: Context) {
        // Once the store exists, repeated calls do nothing; if creation failed the field is still
        // null, so a later call retries from scratch.
        if (encryptedSharedPreferences == null) {
            try {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                encryptedSharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    PREFS_FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                // Carica la sessione all'avvio
                loadLoginResponseFromPrefs()
            } catch (e: Exception) {
                // The store stays null here, and the flows keep their LOGGED_OUT defaults because
                // no session was loaded.
                Log.e("SessionManager", "Errore critico inizializzazione crypto prefs", e)
                // In caso di fallimento, prova a cancellare i dati corrotti
                context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply()
            }
        }
    }

    /**
     * Throws IllegalStateException when initialize has not succeeded; saveLoginResponse catches
     * and logs it, and loadLoginResponseFromPrefs only runs after the store is set.
     */
    private fun getPrefs(): SharedPreferences {
        return encryptedSharedPreferences ?: throw IllegalStateException("SessionManager non inizializzato! Chiama initialize(context) nell'Application class.")
    }

    /**
     * A missing key means logged out. Unreadable JSON is logged and then wiped through
     * clearLoginResponse, which also resets the HTTP client.
     */
    private fun loadLoginResponseFromPrefs() {
        val json = getPrefs().getString(KEY_SESSION_DATA, null)
        if (json != null) {
            try {
                val savedResponse = jsonConfig.decodeFromString<LoginResponse>(json)
                _loginResponse.value = savedResponse
                _authState.value = AuthState.LOGGED_IN
            } catch (e: Exception) {
                Log.e("SessionManager", "Errore deserializzazione sessione salvata", e)
                clearLoginResponse()
            }
        } else {
            _loginResponse.value = null
            _authState.value = AuthState.LOGGED_OUT
        }
    }

    /**
     * The JSON is encoded and queued for writing before the flows change, so a session that fails
     * to encode never reaches observers. apply writes to disk asynchronously. Any exception,
     * including an uninitialized store, is only logged and leaves both flows unchanged.
     */
    fun saveLoginResponse(newLoginResponse: LoginResponse) {
        try {
            val json = jsonConfig.encodeToString(newLoginResponse)
            with(getPrefs().edit()) {
                putString(KEY_SESSION_DATA, json)
                apply()
            }
            _loginResponse.value = newLoginResponse
            _authState.value = AuthState.LOGGED_IN
        } catch (e: Exception) {
            Log.e("SessionManager", "Errore salvataggio sessione", e)
        }
    }

    /**
     * Aggiorna i dati della sessione (es. profilo) e li salva.
     */
    fun updateSession(session: LoginResponse) {
        saveLoginResponse(session)
    }

    /**
     * Aggiorna solo i campi specificati nei dettagli utente e li salva nelle prefs.
     */
    fun updateUserDetails(newUsername: String, newEmail: String, newProfilePicUrl: String? = null) {
        // Does nothing when no session is loaded. A null newProfilePicUrl keeps the current
        // picture, while username and email are always replaced.
        _loginResponse.value?.let { currentResponse ->
            val updatedUser = currentResponse.user.copy(
                username = newUsername,
                profilePic = newProfilePicUrl ?: currentResponse.user.profilePic,
                email = newEmail
            )
            val updatedResponse = currentResponse.copy(user = updatedUser)
            saveLoginResponse(updatedResponse)
            Log.d("SessionManager", "Dettagli utente aggiornati.")
        }
    }

    /**
     * Aggiorna i token di accesso e di refresh.
     */
    fun updateTokens(newAccessToken: String, newRefreshToken: String?) {
        // Does nothing without a current session. A null refresh token keeps the old one; for
        // example, updateTokens("a2", null) changes only accessToken.
        _loginResponse.value?.let { currentResponse ->
            val updatedResponse = currentResponse.copy(
                accessToken = newAccessToken,
                refreshToken = newRefreshToken ?: currentResponse.refreshToken
            )
            saveLoginResponse(updatedResponse)
            Log.d("AuthTokenManager", "Token aggiornati.")
        }
    }

    fun getLoginResponse(): LoginResponse? {
        return _loginResponse.value
    }

    fun getRefreshToken(): String? {
        return _loginResponse.value?.refreshToken
    }

    /**
     * Restituisce l'access token.
     */
    fun getAuthToken(): String? {
        return _loginResponse.value?.accessToken
    }

    /**
     * The flows and the HTTP client are reset even if initialize never succeeded; only removing
     * the stored entry depends on the store existing.
     */
    fun clearLoginResponse() {
        if (encryptedSharedPreferences != null) {
            with(getPrefs().edit()) {
                remove(KEY_SESSION_DATA)
                apply()
            }
        }
        _loginResponse.value = null
        _authState.value = AuthState.LOGGED_OUT

        // Resetta il client HTTP condiviso.
        AppHttpClient.resetClientInstance()
    }
}
