/*
 * Resolves the server base URL via Config.serverUrl; its trailing slash lets callers append paths
 * directly.
 */
package org.solderex.nautica.network

import org.solderex.nautica.Config

fun getBaseUrl(): String = Config.serverUrl("https://www.shipping-app.example/ulysses/")
