package org.solderex.nautica.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contenuti composable costanti della schermata delle impostazioni.
 */
internal object ComposableSingletonsSettingsScreen {
    /** Icona di chiusura. */
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Chiudi") }

    /** Contenuto del pulsante per la eliminazione dell'account. */
    val deleteAccountButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Delete, "Elimina Account")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Elimina Account")
    }

    /** Contenuto del pulsante per la richiesta dei dati. */
    val downloadDataButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Download, "Richiedi i miei dati")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Richiedi i miei dati")
    }

    /** Contenuto del pulsante per la privacy policy. */
    val privacyPolicyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Policy, "Privacy Policy")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Informativa sulla Privacy")
    }

    /** Contenuto del pulsante per i termini. */
    val termsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Info, "Termini e Condizioni")
        Spacer(modifier = Modifier.width(8.dp))
        Text("Termini e Condizioni d'Uso")
    }

    /** Titolo per il dialogo di conferma eliminazione. */
    val confirmDeleteTitle: @Composable () -> Unit = { Text("Conferma Eliminazione Account") }

    /** Testo di avviso per il dialogo di conferma eliminazione. */
    val deleteWarningText: @Composable () -> Unit = {
        Text(
            "Sei sicuro di voler eliminare il tuo account? " +
            "Questa operazione è **irreversibile**. " +
            "Tutti i tuoi dati, le tue statistiche e i tuoi progressi andranno persi per sempre."
        )
    }

    /** Contenuto del pulsante di conferma eliminazione. */
    val confirmDeleteButtonContent: @Composable RowScope.() -> Unit = { Text("Conferma Elimina") }

    /** Contenuto del pulsante di annullamento. */
    val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Annulla") }
}
