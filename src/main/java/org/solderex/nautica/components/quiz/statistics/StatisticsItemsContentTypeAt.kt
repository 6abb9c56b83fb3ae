/*
 * Gives the lazy list the content type of the entry at an index, via contentType.
 */
package org.solderex.nautica.components.quiz.statistics

class StatisticsItemsContentTypeAt(
        private val contentType: (Map.Entry<String, Statistics>) -> Any?,
        private val items: List<Map.Entry<String, Statistics>>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
