package org.solderex.nautica.components.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A top-level value gives every caller the same lambda instance for a text field's label slot,
 * instead of a new lambda on each recomposition.
 */
internal val loginEmailLabel: @Composable () -> Unit = @Composable {
    Text("Email")
}

internal val loginPasswordLabel: @Composable () -> Unit = @Composable {
    Text("Password")
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
 * straight in as a button's content. The suppression exists because the body never uses the
 * receiver.
 */
internal val loginButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.Login, "Login")
    Spacer(Modifier.height(4.dp))
    Text("Login")
}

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
 * Each screen has its own label value even where the text matches, so one screen's wording can
 * change without touching the others.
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

internal val profileIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Filled.AccountCircle, "Profilo")
}

internal val profileLabel: @Composable () -> Unit = @Composable {
    Text("Il Mio Profilo")
}

/**
 * The tint is read from MaterialTheme when the icon composes, so it follows the active color
 * scheme instead of using the default content color.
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

internal val logoutButtonContent: @Suppress("UnusedReceiverParameter")
@Composable
RowScope.() -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.Logout, "Logout")
    Spacer(Modifier.height(4.dp))
    Text("Logout")
}

/**
 * The onPrimaryContainer tint makes this icon contrast with a primaryContainer background, not
 * with the plain surface used for the settings icon.
 */
internal val refreshIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Aggiorna",
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
    )
}
