// Stand-in for Google sign-in on the host (Credential Manager cannot reach Google here): a
// CredentialProvider that answers a GetGoogleIdOption with a GoogleIdTokenCredential for the
// account set in `account`, its ID token JWT-shaped (base64url header.payload{sub, email, name,
// given_name, family_name}.signature, not signed), as the stub server reads it. install() lists it
// in the app's package info under Robolectric the way Credential Manager finds a provider on
// devices before Android 14 (a service with androidx.credentials.CREDENTIAL_PROVIDER_KEY
// meta-data), and turns off Robolectric's inert framework credential service (which never answers)
// so that this path is the one taken.
// Tests and the start command install it, not the app's manifest.
package org.solderex.nautica.host

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowServiceManager

class HostCredentials(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    /** The Google account the stand-in signs in with; null answers as a user who cancels. */
    data class Account(val sub: String, val email: String, val givenName: String, val familyName: String)

    companion object {
        @Volatile
        var account: Account? = null

        fun install(context: Context) {
            val info = ServiceInfo().apply {
                packageName = context.packageName
                name = HostCredentials::class.java.name
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", HostCredentials::class.java.name)
                }
            }
            Shadows.shadowOf(context.packageManager).addOrUpdateService(info)
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }

        fun idToken(a: Account): String {
            val payload = JSONObject()
                .put("sub", a.sub).put("email", a.email).put("name", "${a.givenName} ${a.familyName}")
                .put("given_name", a.givenName).put("family_name", a.familyName)
            return listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), "host-stand-in")
                .joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val a = account
        executor.execute {
            when {
                request.credentialOptions.none { it is GetGoogleIdOption } -> callback.onError(NoCredentialException())
                a == null -> callback.onError(GetCredentialCancellationException("Accesso annullato."))
                else -> callback.onResult(
                    GetCredentialResponse(
                        GoogleIdTokenCredential.Builder().setId(a.email).setIdToken(idToken(a))
                            .setDisplayName("${a.givenName} ${a.familyName}")
                            .setGivenName(a.givenName).setFamilyName(a.familyName).build()
                    )
                )
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
