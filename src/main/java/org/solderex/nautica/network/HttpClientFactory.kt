/*
 * Builds a Ktor HttpClient on the Android engine, applying the shared configureHttp setup to it.
 */
package org.solderex.nautica.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android

import org.solderex.nautica.configureHttp

fun getPlatformHttpClient(): HttpClient = HttpClient(Android) { configureHttp() }
