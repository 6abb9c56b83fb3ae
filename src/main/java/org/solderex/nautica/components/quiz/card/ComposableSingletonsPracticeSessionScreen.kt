@file:Suppress("unused")

package org.solderex.nautica.components.quiz.card

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver makes these labels button content; the three identical labels are separate
 * values, so editing one leaves the others.
 */
internal val `lambda--611640423` : @Composable RowScope.() -> Unit = {
    Text("Torna alla Selezione")
}

internal val `lambda--152594597` : @Composable RowScope.() -> Unit = {
    Text("Ricomincia il Ripasso")
}

internal val `lambda-1939326224` : @Composable RowScope.() -> Unit = {
    Text("Torna alla Selezione")
}

internal val `lambda-700733522` : @Composable RowScope.() -> Unit = {
    Text("Ricomincia / Resetta")
}

internal val `lambda--1904318158` : @Composable RowScope.() -> Unit = {
    Text("Torna alla Selezione")
}
