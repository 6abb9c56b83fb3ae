/*
 * Lists the cartography exercise types, each pairing an Italian display label with a separate key
 * string.
 */
package org.solderex.nautica.components.quiz.cartography

enum class CartographyExerciseType(val displayName: String, val key: String) {
    ENTRO_12_MIGLIA("Entro 12 Miglia", "ENTRO_12"),
    CORRENTE("Corrente", "CURRENT"),
    CARBURANTE("Calcolo Carburante", "FUEL"),
    COSCIERA("Navigazione Costiera", "COASTAL"),
    SCARROCCIO_DERIVA("Scarroccio e Deriva", "DRIFT")
}
