package org.solderex.nautica.components.quiz.statistics

/**
 * Datenklasse für einen Balken im Diagramm.
 *
 * @property positiveValue Der positive Wert (z.B. richtige Antworten)
 * @property negativeValue Der negative Wert (z.B. Fehler)
 * @property totalValue Der Gesamtwert (für Proportionsberechnung)
 * @property isPassed Ob das Bestehen/Nicht bestehen Merkmal gesetzt ist
 */
data class BarChartItemData(
    val positiveValue: Int,
    val negativeValue: Int,
    val totalValue: Int,
    val isPassed: Boolean
)
