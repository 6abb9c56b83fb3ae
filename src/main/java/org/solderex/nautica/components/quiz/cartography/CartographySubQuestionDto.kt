package org.solderex.nautica.components.quiz.cartography

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Sottoquestione con regole di correzione codificate
@Serializable
data class CartographySubQuestionDto(
    val num: Int,
    val tipo: String,
    val etichetta: String? = null,
    @SerialName("unita_misura") val unitaMisura: String? = null,
    val unita: String? = null,
    @SerialName("valore_min") val valoreMin: Double? = null,
    @SerialName("valore_max") val valoreMax: Double? = null,
    @SerialName("valore_min_minuti") val valoreMinMinuti: Double? = null,
    @SerialName("valore_max_minuti") val valoreMaxMinuti: Double? = null,
    @SerialName("valore_min_stringa") val valoreMinStringa: String? = null,
    @SerialName("valore_max_stringa") val valoreMaxStringa: String? = null,
    @SerialName("stringa_soluzione") val stringaSoluzione: String? = null,
    @SerialName("emisfero_lat") val emisferoLat: String? = null,
    @SerialName("emisfero_lon") val emisferoLon: String? = null,
    @SerialName("lat_gradi") val latGradi: Int? = null,
    @SerialName("lat_primi_min") val latPrimiMin: Double? = null,
    @SerialName("lat_primi_max") val latPrimiMax: Double? = null,
    @SerialName("lon_gradi") val lonGradi: Int? = null,
    @SerialName("lon_primi_min") val lonPrimiMin: Double? = null,
    @SerialName("lon_primi_max") val lonPrimiMax: Double? = null
)
