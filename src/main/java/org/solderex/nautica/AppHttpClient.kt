/*
 * Holds one shared platform HttpClient; resetClientInstance closes it and creates a replacement,
 * leaving earlier references closed.
 */
package org.solderex.nautica

import io.ktor.client.HttpClient
import org.solderex.nautica.network.getPlatformHttpClient

object AppHttpClient {

    private var _client = getPlatformHttpClient()

    val client: HttpClient
        get() = _client

    fun resetClientInstance() {
        _client.close()
        _client = getPlatformHttpClient()
    }

}
