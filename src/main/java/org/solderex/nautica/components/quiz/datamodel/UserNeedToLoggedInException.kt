/*
 * Exception whose default message tells the user to log in again.
 */
package org.solderex.nautica.components.quiz.datamodel

class UserNeedToLoggedInException(
    message: String = "User need to re-login.",
) : Exception(message)
