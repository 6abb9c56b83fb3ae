/*
 * Key function that returns null for every item, ignoring its argument.
 */
package org.solderex.nautica.components.quiz.statistics

internal object StatisticsItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
