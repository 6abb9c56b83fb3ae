package org.solderex.nautica.utils

import android.content.Context

/**
 * The app's drawable named by the server (question, topic and chart images), or null when the name
 * is blank or no drawable has it.
 */
fun Context.drawableId(name: String?): Int? {
    if (name.isNullOrBlank()) return null
    return resources.getIdentifier(name, "drawable", packageName).takeIf { it != 0 }
}
