/*
 * Holds a version's code, name, download URL and minimum required version.
 */
package org.solderex.nautica

import kotlinx.serialization.Serializable

/**
 * Decoded input without minRequiredVersion gets 0.
 */
@Serializable
data class VersionInfo(
    val versionCode: Int,
    val downloadUrl: String,
    val versionName: String,
    val minRequiredVersion: Int = 0
)
