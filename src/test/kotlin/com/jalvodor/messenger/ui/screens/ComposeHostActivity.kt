/*
 * A JUnit rule whose before step registers ComponentActivity with Robolectric's shadow package
 * manager, under the application context's package.
 */
package com.jalvodor.messenger.ui.screens

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Registers the compose rule's host activity, which comes from a library manifest that isn't
 * merged here. Runs before the compose rule (give it the lower rule order).
 */
class ComposeHostActivity : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // addActivityIfNotPresent keeps an existing entry, so every test's before step can run
        // this again without adding the activity twice.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}
