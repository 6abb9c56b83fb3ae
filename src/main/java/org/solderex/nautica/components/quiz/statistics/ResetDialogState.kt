package org.solderex.nautica.components.quiz.statistics

// Stato per gestire il dialog di azzeramento
data class ResetDialogState(
    val show: Boolean = false,
    val title: String = "Conferma Azzeramento",
    val message: String = "Sei sicuro di voler azzerare le statistiche? L'operazione non è reversibile.",
    val onConfirm: () -> Unit = {}
)
