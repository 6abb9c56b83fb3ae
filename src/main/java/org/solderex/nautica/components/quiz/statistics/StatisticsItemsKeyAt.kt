/*
 * Turns a list index into the key of the entry at that index.
 */
package org.solderex.nautica.components.quiz.statistics

class StatisticsItemsKeyAt(
        private val key: (Map.Entry<String, Statistics>) -> Any,
        private val items: List<Map.Entry<String, Statistics>>
): (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
