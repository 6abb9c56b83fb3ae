package org.solderex.nautica.network

/**
 * The trailing slash lets a relative path be appended without adding one.
 */
actual val baseUrl: String get() = "https://www.shipping-app.example/ulysses/"
