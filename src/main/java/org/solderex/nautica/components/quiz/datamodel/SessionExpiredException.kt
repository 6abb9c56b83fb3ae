/*
 * Exception for an expired session, whose default Italian message tells the user to log in again.
 */
package org.solderex.nautica.components.quiz.datamodel

class SessionExpiredException(message: String = "Sessione scaduta devi riloggarti.") : Exception(message)
