package org.solderex.nautica.settings

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * A compose rule for one screen: the test manifest's ComponentActivity is registered first, since
 * the app's manifest does not declare it.
 */
fun screenRule(compose: ComposeContentTestRule = createComposeRule()): RuleChain =
    RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)
