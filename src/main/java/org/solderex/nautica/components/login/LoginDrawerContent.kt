/*
 * Renders a navigation-drawer panel that switches between signed-out forms and a signed-in user
 * menu, depending on whether the session flow in SessionManager holds a login response. While
 * signed out, a local LoginUiState value picks one of five screens: login, recovery request,
 * recovery confirmation, social account linking and terms acceptance. LoginViewModel and
 * ForgotPasswordViewModel hold the form fields, and two LaunchedEffect blocks turn their events
 * and state into screen switches plus a status message with a colour key. Below either branch the
 * drawer always shows the terms and privacy links and the app version, and it adds a download row
 * when update info is passed in. The top-level values wrap fixed labels, icons and button contents
 * in the lambda shapes that text fields, buttons and drawer items take as slots.
 */
package org.solderex.nautica.components.login

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.credentials.exceptions.GetCredentialException
import coil.compose.AsyncImage
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import org.solderex.nautica.AppHttpClient
import org.solderex.nautica.Config
import org.solderex.nautica.ForgotPasswordViewModel
import org.solderex.nautica.LoginResponse
import org.solderex.nautica.SessionManager
import org.solderex.nautica.VersionInfo
import org.solderex.nautica.network.getBaseUrl
import org.solderex.nautica.startDownload

/**
 * Label slot for an email field, typed as a plain composable lambda so it fits the label parameter
 * of OutlinedTextField.
 */
internal val loginEmailLabel: @Composable () -> Unit = @Composable {
    Text("Email")
}

internal val loginPasswordLabel: @Composable () -> Unit = @Composable {
    Text("Password")
}

/**
 * Button content slot whose RowScope receiver matches the content parameter of a Material3 Button.
 * The body calls no RowScope member, which is why the unused-receiver warning is suppressed. Icon,
 * a 4 dp gap and the text sit side by side because Button lays out its content in a row.
 */
internal val loginButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.Login, "Login")
    Spacer(Modifier.width(4.dp))
    Text("Login")
}

/**
 * Text-only button content in the same RowScope slot shape as the login button content above; the
 * following register and social sign-in contents follow the same pattern.
 */
internal val forgotPasswordButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Password dimenticata?")
}

internal val registerButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Registrati")
}

internal val googleSignInButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Accedi con Google")
}

internal val facebookSignInButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Accedi con Facebook")
}

/**
 * Label slots for the recovery and reset forms share the plain composable shape of the login
 * labels.
 */
internal val recoveryEmailLabel: @Composable () -> Unit = @Composable {
    Text("Email")
}

internal val recoverPasswordButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Recupera Password")
}

internal val recoveryBackToLoginButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Torna al Login")
}

internal val resetEmailLabel: @Composable () -> Unit = @Composable {
    Text("Email")
}

internal val temporaryPasswordLabel: @Composable () -> Unit = @Composable {
    Text("Password Temporanea")
}

internal val newPasswordLabel: @Composable () -> Unit = @Composable {
    Text("Password Nuova")
}

internal val confirmNewPasswordLabel: @Composable () -> Unit = @Composable {
    Text("Conferma Password Nuova")
}

/**
 * Button contents for the reset and link-account forms, each a single Text in the RowScope slot
 * shape so they can be passed directly as Button content.
 */
internal val updatePasswordButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Aggiorna Password")
}

internal val resetBackToLoginButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Torna al Login")
}

internal val linkAccountEmailLabel: @Composable () -> Unit = @Composable {
    Text("Email")
}

internal val linkAccountPasswordLabel: @Composable () -> Unit = @Composable {
    Text("Password")
}

internal val linkAccountButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Collega Account")
}

internal val linkAccountCancelButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Annulla")
}

internal val continueButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Continua")
}

internal val continueCancelButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Text("Annulla")
}

/**
 * Icon and label slots in the shape NavigationDrawerItem expects for its icon and label
 * parameters.
 */
internal val profileIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.AccountCircle, "Profilo")
}

internal val profileLabel: @Composable () -> Unit = @Composable {
    Text("Il Mio Profilo")
}

/**
 * The tint is read from MaterialTheme inside the lambda, so it follows the theme active where the
 * slot is invoked, not where the value is declared.
 */
internal val settingsIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = "Settaggi",
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

internal val settingsLabel: @Composable () -> Unit = @Composable {
    Text("Settaggi")
}

/**
 * Button content pairing the logout icon with its text in the RowScope slot shape used by the
 * other button contents.
 */
internal val logoutButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.Logout, "Logout")
    Spacer(Modifier.height(4.dp))
    Text("Logout")
}

/**
 * Icon for the update-download button at the bottom of the drawer; the onPrimaryContainer tint
 * matches the colour of the "available version" text beside it.
 */
internal val refreshIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Aggiorna",
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}


    /**
     * Drawer content composable. onLoginSuccess receives the session data carried by a
     * LoginSuccess event. onLogout is handed to clearCredentialsAndLogout when the logout button
     * runs. The registration, profile and settings callbacks are forwarded from buttons, drawer
     * items or view-model events. When updateInfo is null, the download row at the bottom is not
     * drawn.
     */
    @Composable
    fun LoginDrawerContent(
        onLoginSuccess: (LoginResponse) -> Unit,
        onLogout: () -> Unit,
        onNavigateToRegistration: () -> Unit,
        onNavigateToProfile: () -> Unit,
        onNavigateToSettings: () -> Unit,
        updateInfo: VersionInfo? = null,
    ) {
        // The context serves the package-info lookup, the password-reset toast, the Credential
        // Manager request, logout and the update download.
        val context = LocalContext.current
        // The scope is tied to this composition, so the Google sign-in and logout coroutines
        // started from click handlers are cancelled if the drawer leaves the composition.
        val coroutineScope = rememberCoroutineScope()
        // Opens the URL stored in a clicked link annotation of the terms text.
        val uriHandler = LocalUriHandler.current

        // Leggi versione dinamica
        val versionName = remember(context) {
            // Falls back to "1.0" both when versionName is null and when the lookup throws, so the
            // footer always has a version string.
            try {
                context.packageManager.getPackageInfo(context.packageName, 0)
                    .versionName ?: "1.0"
            } catch (e: Exception) {
                "1.0"
            }
        }

        // The initial value is null, so the signed-out branch is shown until the flow emits. Any
        // non-null response switches the whole drawer to the user menu.
        val loginResponse by SessionManager.loginResponse.collectAsState(null)
        // Selects which signed-out screen is drawn. A plain remember is used rather than
        // rememberSaveable, so the value returns to LOGIN when the activity is recreated or the
        // drawer leaves the composition.
        val currentLoginUiState = remember { mutableStateOf<LoginUiState>(LoginUiState.LOGIN) }
        // Shown under every signed-out screen whenever it is non-blank. Setting it to "" hides the
        // message line.
        val statusMessage = remember { mutableStateOf("") }
        // A colour key for the status line, not an enum: "negative" maps to the error colour,
        // "positive" to translucent green, and any other string, including "info", to the primary
        // colour.
        val messageType = remember { mutableStateOf("info") }
        // Set only from a NavigateToTermsAcceptance event. It picks between the welcome copy for a
        // new user and the updated-terms copy for an existing one.
        val isNewUserAcceptingTerms = remember { mutableStateOf(false) }
        // The view model is resolved through Koin with the base URL as its constructor parameter.
        // Being a ViewModel, its field values outlive recompositions of this composable.
        val loginViewModel: LoginViewModel =
            koinViewModel(parameters = { parametersOf(getBaseUrl()) })
        // Both login fields are driven by view-model state, so every keystroke goes through
        // onEmailChange or onPasswordChange and comes back through these flows.
        val emailInput by loginViewModel.emailInput.collectAsState()
        val passwordInput by loginViewModel.passwordInput.collectAsState()
        // A single-slot event holder. Each handled event is cleared so the slot changes value
        // again afterwards.
        val loginUiEvent by loginViewModel.uiEvent.collectAsState()
        val forgotPasswordViewModel: ForgotPasswordViewModel = koinViewModel()
        val forgotPasswordUiState by forgotPasswordViewModel.uiState.collectAsState()

        // Keyed on the event value, so the block reruns whenever a new event arrives. A state flow
        // does not re-emit an equal value, so clearing after handling is what lets an identical
        // event be delivered a second time later.
        LaunchedEffect(loginUiEvent) {
            loginUiEvent?.let { event ->
                when (event) {
                    is LoginUiEvent.ShowMessage -> {
                        statusMessage.value = event.message
                        messageType.value = event.type
                        loginViewModel.clearUiEvent()
                    }
                    is LoginUiEvent.LoginSuccess -> {
                        // The callback runs first, then the event is cleared, then the screen goes
                        // back to LOGIN, so the signed-out branch starts on the login form
                        // whenever the session is cleared later.
                        onLoginSuccess(event.sessionData)
                        loginViewModel.clearUiEvent()
                        currentLoginUiState.value = LoginUiState.LOGIN
                    }
                    is LoginUiEvent.NavigateToTermsAcceptance -> {
                        // The flag is stored before switching screens so the ACCEPT_TERMS branch
                        // reads the right copy on its first frame.
                        isNewUserAcceptingTerms.value = event.isNewUserAcceptingTerms
                        currentLoginUiState.value = LoginUiState.ACCEPT_TERMS
                        loginViewModel.clearUiEvent()
                    }
                    is LoginUiEvent.NavigateToRegistration -> {
                        onNavigateToRegistration()
                        loginViewModel.clearUiEvent()
                    }
                    is LoginUiEvent.LinkSocialAccountRequired -> {
                        // The email from the event is put into the login view model because the
                        // link screen shows emailInput read-only and in its explanatory text.
                        loginViewModel.onEmailChange(event.email)
                        currentLoginUiState.value = LoginUiState.LINK_SOCIAL_ACCOUNT
                        statusMessage.value =
                            "Esiste già un account con questa email. Inserisci la password per collegarlo."
                        messageType.value = "info"
                        loginViewModel.clearUiEvent()
                    }

                    // No action for this case; it is listed so the when over the sealed event type
                    // stays exhaustive.
                    LoginUiEvent.ClearEvent -> {

                    }
                }
            }
        }

        // Keyed on the whole forgot-password state, so any change reruns three independent checks
        // in order: message, email sent, password reset. More than one of them can apply in a
        // single pass.
        LaunchedEffect(forgotPasswordUiState) {
            if (forgotPasswordUiState.message != null) {
                // The property is read again here; the non-null check on the line above is what
                // guards the forced unwrap.
                statusMessage.value = forgotPasswordUiState.message!!
                // An error message from the view model maps to "negative", which also turns the
                // recovery fields red through their isError flags.
                messageType.value =
                    if (forgotPasswordUiState.isMessageError) "negative" else "info"
            }
            // After the recovery request succeeds, the form switches to entering the temporary and
            // new passwords.
            if (forgotPasswordUiState.isEmailSent) {
                currentLoginUiState.value = LoginUiState.CONFIRM_RECOVERY
            }
            // The toast shows the message set earlier in this same pass, or a default when none is
            // present. For example, a message "Password changed" arriving with isPasswordReset
            // true is shown as the toast text. resetAllState then clears the flags so this branch
            // does not fire again on the next state change.
            if (forgotPasswordUiState.isPasswordReset) {
                Toast.makeText(
                    context,
                    statusMessage.value.ifBlank { "Password aggiornata!" },
                    Toast.LENGTH_LONG
                ).show()
                currentLoginUiState.value = LoginUiState.LOGIN
                forgotPasswordViewModel.resetAllState()
            }
        }

        // Rebuilt on every recomposition. The string annotations mark the character ranges of each
        // link so a click offset can be mapped back to its URL. The same text is used on the terms
        // screen and in the footer.
        val termsText = buildAnnotatedString {
            // Read inside the builder because MaterialTheme.colorScheme can only be read from a
            // composable context, which this builder runs in.
            val primaryColor = MaterialTheme.colorScheme.primary // Colore primario per i link
            pushStringAnnotation(
                tag = "TERMS_AND_CONDITIONS",
                annotation = "https://boat-app.example/app/termini"
            ) // Link specifico per app
            withStyle(
                style = SpanStyle(
                    color = primaryColor,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append("Termini e Condizioni")
            }
            // Closing the annotation here keeps the connecting " e " out of the terms range;
            // without it, the connector and the privacy text would also resolve to the terms URL.
            pop() // Fine annotazione Termini
            // Plain text between the two links, so a click on it matches neither tag and opens
            // nothing.
            append(" e ")
            pushStringAnnotation(
                tag = "PRIVACY_POLICY",
                annotation = "https://boat-app.example/app/privacy"
            ) // Link specifico per app
            withStyle(
                style = SpanStyle(
                    color = primaryColor,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append("Informativa sulla Privacy")
            }
            // Every push is matched by a pop, so no annotation range stays open past the end of
            // the text.
            pop() // Fine annotazione Privacy
        }

// --- UI PRINCIPALE ---
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the session decides between the signed-out forms and the user menu;
            // currentLoginUiState is not consulted while a session exists.
            if (loginResponse == null) {
                // --- STATI DI LOGIN/REGISTRAZIONE NON AUTENTICATO ---
                when (currentLoginUiState.value) {
                    LoginUiState.LOGIN -> {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.AccountCircle,
                                contentDescription = "Login Icon",
                                modifier = Modifier.size(40.dp)
                            )
                            Spacer(Modifier.width(16.dp))
                            Text("Accedi", style = MaterialTheme.typography.headlineMedium)
                        }
                        OutlinedTextField(
                            value = emailInput,
                            onValueChange = { input ->
                                loginViewModel.onEmailChange(
                                    input.lowercase()
                                )
                            },
                            label = { Text("Email") },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = passwordInput,
                            onValueChange = { input -> loginViewModel.onPasswordChange(input) },
                            label = { Text("Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(16.dp))
                        // The HTTP client instance is reset first, then the view-model login runs.
                        // The outcome does not come back from this call but as a LoginUiEvent
                        // handled by the effect above.
                        Button(
                            onClick = {
                                AppHttpClient.resetClientInstance()
                                loginViewModel.performEmailPasswordLogin()
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Accedi")
                        }
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Copies the email already typed into the recovery view model so the
                            // recovery form starts prefilled, and clears any leftover status line.
                            TextButton(onClick = {
                                forgotPasswordViewModel.onEmailChange(
                                    emailInput
                                )
                                currentLoginUiState.value = LoginUiState.REQUEST_RECOVERY
                                statusMessage.value = ""
                            }) {
                                Text(
                                    "Password dimenticata?",
                                    color = Color.Black,
                                    textAlign = TextAlign.Start
                                )
                            }
                            // Registration is handed straight to the caller's navigation; no
                            // drawer state changes here.
                            TextButton(onClick = {
                                onNavigateToRegistration()
                            }) {
                                Text(
                                    "Registrati",
                                    color = Color.Black,
                                    textAlign = TextAlign.Start
                                )
                            }
                        }
                        Text("Oppure accedi con:")
                        Spacer(Modifier.height(8.dp))
                        // The status line is set before the coroutine starts, so feedback appears
                        // immediately while the credential sheet opens.
                        Button(
                            onClick = {
                                statusMessage.value = "Avvio login con Google..."
                                coroutineScope.launch {
                                    // getCredential suspends while the system sign-in UI is shown,
                                    // which is why the whole flow runs in the composition's
                                    // coroutine scope.
                                    try {
                                        val credentialManager =
                                            androidx.credentials.CredentialManager.create(context)
                                        val googleIdOption = GetGoogleIdOption.Builder()
                                            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                                            .setFilterByAuthorizedAccounts(false) // Mostra tutti gli account, non solo quelli già autorizzati
                                            .build()
                                        // The request carries only the Google ID option, so the
                                        // returned credential is expected to be a Google ID token.
                                        val request = androidx.credentials.GetCredentialRequest.Builder()
                                            .addCredentialOption(googleIdOption)
                                            .build()
                                        val result = credentialManager.getCredential(context, request)
                                        val credential = result.credential
                                        // Only a custom credential whose type is the Google ID
                                        // token type is parsed. Any other credential shows the
                                        // unsupported-type message and never reaches the view
                                        // model.
                                        if (credential is androidx.credentials.CustomCredential &&
                                            credential.type == com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        ) {
                                            val googleIdTokenCredential =
                                                com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.createFrom(
                                                    credential.data
                                                )
                                            val idToken = googleIdTokenCredential.idToken
                                            // The credential id is stored lowercased, like typed
                                            // emails, before the token is passed on, so the view
                                            // model already holds the account email while it
                                            // processes the token.
                                            loginViewModel.onEmailChange(
                                                googleIdTokenCredential.id.lowercase()
                                            )
                                            loginViewModel.handleGoogleSignInResult(idToken)
                                        } else {
                                            messageType.value = "negative"
                                            statusMessage.value = "Tipo di credenziale non supportato."
                                        }
                                    } catch (e: GetCredentialException) {
                                        messageType.value = "info"
                                        statusMessage.value = "Login Google annullato o fallito: ${e.message}"
                                        android.util.Log.w("GoogleSignIn", "Credential Manager error", e)
                                    } catch (e: Exception) {
                                        messageType.value = "negative"
                                        statusMessage.value = "Errore imprevisto durante il login con Google."
                                        android.util.Log.e("GoogleSignIn", "Unexpected error", e)
                                    }
                                }
                            },
                            enabled = currentLoginUiState.value == LoginUiState.LOGIN,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Accedi con Google")
                        }

                        Spacer(Modifier.height(8.dp))
                        // This button only writes a status message; no sign-in request is made.
                        Button(
                            onClick = {
                                statusMessage.value = "Login con Facebook non implementato."
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = currentLoginUiState.value == LoginUiState.LOGIN
                        ) {
                            Text("Accedi con Facebook")
                        }
                        // The weighted spacer takes the remaining column height, pushing the
                        // status line and footer to the bottom of the drawer.
                        Spacer(Modifier.weight(1f))
                    }

                    LoginUiState.REQUEST_RECOVERY -> {
                        Text("Recupera Password", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(20.dp))
                        // Bound to the forgot-password state rather than the login fields, so
                        // edits here do not change the login email.
                        OutlinedTextField(
                            value = forgotPasswordUiState.email,
                            onValueChange = { input ->
                                forgotPasswordViewModel.onEmailChange(
                                    input.lowercase()
                                )
                            },
                            label = { Text("Email") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            isError = messageType.value == "negative"
                        )
                        Spacer(Modifier.height(16.dp))
                        // A blank email is rejected locally with an error message. Otherwise the
                        // request result arrives through uiState and the effect above, which shows
                        // its message and moves to CONFIRM_RECOVERY when isEmailSent becomes true.
                        Button(
                            onClick = {
                                if (forgotPasswordUiState.email.isNotBlank()) {
                                    forgotPasswordViewModel.forgotPassword()
                                } else {
                                    messageType.value = "negative"
                                    statusMessage.value = "Inserisci la tua email"
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Invia Richiesta")
                        }
                        // Resetting the forgot-password state on the way back keeps an old message
                        // or sent flag from being reapplied the next time that state changes.
                        TextButton(onClick = {
                            currentLoginUiState.value = LoginUiState.LOGIN
                            statusMessage.value = ""
                            forgotPasswordViewModel.resetAllState()
                        }) {
                            Text("Torna al Login")
                        }
                    }

                    LoginUiState.CONFIRM_RECOVERY -> {
                        Text("Imposta Nuova Password", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(20.dp))
                        // The email is read-only here because it must be the address the temporary
                        // password was sent to.
                        OutlinedTextField(
                            value = forgotPasswordUiState.email, // Usa direttamente l'email da forgotPasswordUiState
                            onValueChange = { }, // Non modificabile qui
                            label = { Text("Email") },
                            modifier = Modifier.fillMaxWidth(),
                            readOnly = true
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = forgotPasswordUiState.temporaryPassword,
                            onValueChange = { input ->
                                forgotPasswordViewModel.onTemporaryPasswordChange(
                                    input
                                )
                            },
                            label = { Text("Password Temporanea (da email)") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            isError = messageType.value == "negative"
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = forgotPasswordUiState.newPassword,
                            onValueChange = { input ->
                                forgotPasswordViewModel.onNewPasswordChange(input)
                            },
                            label = { Text("Nuova Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            isError = messageType.value == "negative"
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = forgotPasswordUiState.confirmPassword,
                            onValueChange = { input ->
                                forgotPasswordViewModel.onConfirmPasswordChange(input)
                            },
                            label = { Text("Conferma Nuova Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            isError = messageType.value == "negative"
                        )
                        Spacer(Modifier.height(16.dp))
                        // The result comes back through isPasswordReset or a message in uiState
                        // and is handled by the effect above; any validation of the three password
                        // fields happens inside resetPassword.
                        Button(
                            onClick = { forgotPasswordViewModel.resetPassword() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Reimposta Password")
                        }
                        TextButton(onClick = {
                            currentLoginUiState.value = LoginUiState.LOGIN
                            statusMessage.value = ""
                        }) {
                            Text("Indietro")
                        }
                    }

                    // Reached only through a LinkSocialAccountRequired event, which has already
                    // put the account email into emailInput.
                    LoginUiState.LINK_SOCIAL_ACCOUNT -> {
                        Text("Collega Account Social", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = "Abbiamo trovato un account esistente con l'email $emailInput. Inserisci la password del tuo account per collegarlo al tuo login social.",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(16.dp))
                        OutlinedTextField(
                            value = emailInput,
                            onValueChange = { },
                            label = { Text("Email") },
                            modifier = Modifier.fillMaxWidth(),
                            readOnly = true
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = passwordInput,
                            onValueChange = { input -> loginViewModel.onPasswordChange(input) },
                            label = { Text("Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(16.dp))
                        // Sends the typed password to link the pending social login to the
                        // existing account; success or failure returns as a LoginUiEvent.
                        Button(
                            onClick = {
                                loginViewModel.linkSocialAccount(
                                    passwordInput
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Collega Account")
                        }
                        // Cancelling clears the typed password and the stored social provider id
                        // and token, so a later email login does not carry the abandoned social
                        // credentials.
                        TextButton(onClick = {
                            currentLoginUiState.value = LoginUiState.LOGIN
                            statusMessage.value = ""
                            loginViewModel.onPasswordChange("")
                            loginViewModel.socialProviderId = null
                            loginViewModel.socialIdToken = null
                        }) {
                            Text("Annulla")
                        }
                    }

                    LoginUiState.ACCEPT_TERMS -> {
                        // Remembered inside this branch only, so leaving the terms screen and
                        // coming back starts with the box unticked.
                        val accepted = remember { mutableStateOf(false) }
                        Text("Termini e Condizioni", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(16.dp))
                        val titleText =
                            if (isNewUserAcceptingTerms.value) "Benvenuto!" else "Aggiornamento Termini"
                        val descriptionText =
                            if (isNewUserAcceptingTerms.value) "Per completare la registrazione, è necessario accettare i nostri Termini e Condizioni e l'Informativa sulla Privacy."
                            else "Abbiamo aggiornato i nostri Termini e Condizioni e/o l'Informativa sulla Privacy. Per continuare a usare il servizio, ti chiediamo di leggerli e accettarli."
                        Text(titleText, style = MaterialTheme.typography.headlineMedium)
                        Spacer(Modifier.height(16.dp))
                        Text(descriptionText, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(24.dp))
                        Row(
                            modifier = Modifier,
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Checkbox(
                                checked = accepted.value,
                                onCheckedChange = { accepted.value = it }
                            )
                            Spacer(Modifier.width(8.dp))
                            // The offset is the index of the clicked character. An annotation
                            // query with start and end both equal to that offset returns
                            // annotations covering that character, so each tag is checked on its
                            // own and at most one link matches.
                            ClickableText(
                                text = termsText,
                                style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface), // Stile del testo cliccabile
                                onClick = { offset ->
                                    // Controlla se c'è un'annotazione "TERMS_AND_CONDITIONS" nella posizione cliccata
                                    termsText.getStringAnnotations(
                                        tag = "TERMS_AND_CONDITIONS",
                                        start = offset,
                                        end = offset
                                    )
                                        .firstOrNull()?.let {
                                            uriHandler.openUri(it.item) // 'item' è l'URL
                                        }
                                    // Controlla se c'è un'annotazione "PRIVACY_POLICY" nella posizione cliccata
                                    termsText.getStringAnnotations(
                                        tag = "PRIVACY_POLICY",
                                        start = offset,
                                        end = offset
                                    )
                                        .firstOrNull()?.let {
                                            uriHandler.openUri(it.item)
                                        }
                                }
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // Enabled only after the box is ticked. The next screen or the session
                        // then follows from the event that continueRegistration(true) produces.
                        Button(
                            onClick = { loginViewModel.continueRegistration(true) },
                            enabled = accepted.value,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Accetta e Continua") }
                        // The screen and message are reset before continueRegistration(false)
                        // runs, so the drawer shows the login form whatever that call emits.
                        TextButton(onClick = {
                            currentLoginUiState.value = LoginUiState.LOGIN
                            statusMessage.value = ""
                            loginViewModel.continueRegistration(false)
                        }) { Text("Annulla") }
                    }
                }
                // Shown under whichever signed-out screen is active. For example, messageType
                // "positive" draws the text in green at 70% alpha, while "info" falls through to
                // the primary colour.
                if (statusMessage.value.isNotBlank()) { // Mostra il messaggio di stato se presente
                    val messageColor = when (messageType.value) {
                        "negative" -> MaterialTheme.colorScheme.error
                        "positive" -> Color.Green.copy(alpha = 0.7f)
                        else -> MaterialTheme.colorScheme.primary
                    }
                    Text(
                        statusMessage.value,
                        color = messageColor,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            } else { // <<< BLOCCO UTENTE AUTENTICATO DOVE COMPARE loginResponse.user
                // Header for the signed-in user: avatar on the left, username and email stacked on
                // the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The forced unwraps are needed because loginResponse is a delegated property,
                    // which Kotlin does not smart-cast even after the null check above.
                    if (!loginResponse!!.user.profilePic.isNullOrBlank()) {
                        // The view model turns the stored picture value into a loadable URL. A
                        // null result is passed to the image loader as an empty model.
                        val imageUrl = loginViewModel.getProfilePicUrl(loginResponse!!.user.profilePic)
                        AsyncImage(
                            model = imageUrl ?: "",
                            contentDescription = "Foto Profilo",
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                        )
                    } else {
                        Icon(
                            Icons.Filled.AccountCircle,
                            contentDescription = "Foto Profilo",
                            modifier = Modifier.size(64.dp)
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(
                            loginResponse!!.user.username,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            loginResponse!!.user.email,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Text("Menu Utente", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(16.dp))
                // Drawer items are never marked selected; their clicks go straight to the caller's
                // navigation callbacks.
                NavigationDrawerItem(
                    label = { Text("Visualizza Profilo") },
                    icon = { Icon(Icons.Filled.AccountCircle, contentDescription = null) },
                    selected = false,
                    onClick = onNavigateToProfile
                )
                NavigationDrawerItem(
                    label = { Text("Impostazioni") },
                    icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    selected = false,
                    onClick = onNavigateToSettings
                )
                // The weighted spacer pins the logout button to the bottom of the available
                // height, above the footer.
                Spacer(Modifier.weight(1f))
                // The HTTP client instance is reset before credentials are cleared. statusMessage
                // is passed along so the logout routine can write to the same status line the
                // signed-out screens display.
                Button(
                    onClick = {
                        coroutineScope.launch {
                            AppHttpClient.resetClientInstance()
                            clearCredentialsAndLogout(context, onLogout, statusMessage)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Logout")
                }
                Spacer(Modifier.height(8.dp))
            }
            // Footer links drawn under both branches. They use the same annotated text and the
            // same offset lookup as the terms screen, in a smaller style.
            ClickableText(
                text = termsText,
                style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface),
                onClick = { offset ->
                    // Controlla l'annotazione per i Termini e Condizioni
                    termsText.getStringAnnotations("TERMS_AND_CONDITIONS", offset, offset)
                        .firstOrNull() // Usiamo firstOrNull per sicurezza
                        ?.let {
                            it.let { annotation ->
                                uriHandler.openUri(annotation.item) // Apre l'URL associato ai termini
                            }
                        }

                    // Controlla l'annotazione per l'Informativa sulla Privacy
                    termsText.getStringAnnotations("PRIVACY_POLICY", offset, offset)
                        .firstOrNull() // Usiamo firstOrNull per sicurezza
                        ?.let {
                            it.let { annotation ->
                                uriHandler.openUri(annotation.item) // Apre l'URL associato alla privacy
                            }
                        }
                }
            )
            Spacer(Modifier.height(16.dp))
            // wrapContentWidth inside a full-width modifier centres the version text within the
            // drawer width.
            Text(
                "Versione $versionName",
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentWidth(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall
            )
            // The whole update row exists only when update info was passed in; it is otherwise
            // absent.
            updateInfo?.let {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = "Versione ${it.versionName} disponibile",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelSmall
                    )

                    IconButton(
                        onClick = {
                            val fileName = "Odysseus-release-${updateInfo.versionName}.apk"
                            val url = Config.serverUrl("https://boat-app.example/", fileName)
                            context.startDownload(url, fileName)
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        // The shared refresh icon serves as the download button's glyph, tinted to
                        // match the row text.
                        refreshIcon()
                    }
                }
            }
        }
    }
