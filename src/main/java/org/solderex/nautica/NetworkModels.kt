package org.solderex.nautica

inline fun <reified T> ApiResponse<T>.onSuccess(action: (T) -> Unit): ApiResponse<T> {
    if (code == "x0000") {
        // Se data è non-null la passa direttamente.
        // Se data è null e Unit è un T, invoca action(Unit).
        when {
            data != null -> action(data)
            // With null data, action runs only when T is Unit; otherwise it is skipped.
            Unit is T -> @Suppress("UNCHECKED_CAST") action(Unit as T)
            else -> Unit
        }
    }
    return this
}

fun <T> ApiResponse<T>.onFailure(action: (message: String, code: String) -> Unit): ApiResponse<T> {
    // Any code other than the one onSuccess accepts counts as failure.
    if (code != "x0000") {
        action(message, code)
    }
    return this
}
