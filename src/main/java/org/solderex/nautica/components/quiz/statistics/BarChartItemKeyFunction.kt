/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package org.solderex.nautica.components.quiz.statistics

class BarChartItemKeyFunction<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
