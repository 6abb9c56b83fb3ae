/*
 * Exception whose default message says the user is not logged in for this feature.
 */
package org.solderex.nautica.components.quiz.datamodel

class UserNotLoggedInException(
    message: String = "User not logged in for this feature.",
) : Exception(message)
