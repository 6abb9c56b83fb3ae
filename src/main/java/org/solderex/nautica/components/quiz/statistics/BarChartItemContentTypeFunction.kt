package org.solderex.nautica.components.quiz.statistics

class BarChartItemContentTypeFunction<T>(
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside items still throws here, because the item is read before returning.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up, but every item has the same (null) content type
        items[index]
        return null
    }
}
