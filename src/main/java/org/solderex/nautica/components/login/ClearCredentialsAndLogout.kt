/*
 * Clears the stored credential state through CredentialManager and logs any failure. Even if
 * clearing fails, it then resets the status message and runs the logout callback.
 */
package org.solderex.nautica.components.login

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

suspend fun clearCredentialsAndLogout(
    context: Context,
    onLogout: () -> Unit,
    loginStatusMessage: MutableState<String>
) {
    try {
        val credentialManager = CredentialManager.create(context)
        val request = ClearCredentialStateRequest()
        credentialManager.clearCredentialState(request)
    } catch (e: Exception) {
        Log.e("Logout", "Errore nel clear credential state", e)
    }
    // These steps sit after the try block, so a failed clear still ends with the user logged out.
    loginStatusMessage.value = ""
    onLogout()
}
