/*
 * Wraps an operation's outcome as success, error or loading, carrying optional data, a message and
 * a type tag that defaults to positive, negative or info.
 */
package org.solderex.nautica.utils

sealed class Resource<T>(val data: T? = null, val message: String? = null, val type: String = "info") {
    class Success<T>(data: T? = null, message: String? = null, type: String = "positive") :
        Resource<T>(data, message, type)

    class Error<T>(message: String, type: String = "negative", data: T? = null) :
        Resource<T>(data, message, type)

    class Loading<T> : Resource<T>()
}
