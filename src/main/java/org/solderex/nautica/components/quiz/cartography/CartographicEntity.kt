package org.solderex.nautica.components.quiz.cartography

/**
 * A named place of a chart, looked up by its id.
 */
data class CartographicEntity(val id: String)

/**
 * The places of the Italian chart known to the app: none are listed.
 */
internal val italyEntities: List<CartographicEntity> = emptyList()
