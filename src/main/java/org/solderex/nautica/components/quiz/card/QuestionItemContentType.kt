package org.solderex.nautica.components.quiz.card

import org.solderex.nautica.components.quiz.datamodel.QuizQuestion

/**
 * Every valid index yields null, so no row gets a distinct content type.
 */
class QuestionItemContentType(
    private val items: List<QuizQuestion>
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
