/*
 * Runs OnboardingScreen to completion through a view model from MainViewModelJoin. It then builds
 * a second view model over a fresh CryptoManager, as the next app start would, and checks that the
 * onboarded flag, display name and public key are read back. The order-0 rule registers the
 * compose host and clears stored settings before the compose rule starts, so no identity from an
 * earlier test is present.
 */
package com.jalvodor.messenger.ui.screens

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin.Companion.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The compose rule's host activity comes from a library manifest, which isn't merged here. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            // Clearing settings first makes the first view model start with no identity.
            MainViewModelJoin.clearSettings(context)
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun completedOnboardingIsRestoredByTheNextStart() {
        val viewModel = MainViewModelJoin(context).viewModel
        var completed = false
        compose.setContent { OnboardingScreen(onComplete = { completed = true }, viewModel = viewModel) }

        // Two Next taps pass the opening pages before the name field appears.
        compose.onNodeWithText(context.getString(R.string.onboarding_next)).performClick()
        compose.onNodeWithText(context.getString(R.string.onboarding_next)).performClick()
        compose.onNodeWithText(context.getString(R.string.onboarding_name_label)).performTextInput("Ana")
        compose.onNodeWithText(context.getString(R.string.onboarding_create_identity)).performClick()
        // Identity creation completes asynchronously; onComplete sets completed, and the wait
        // gives it 10 000 ms.
        compose.waitUntil(10_000) { completed }

        val crypto = CryptoManager()
        val next = MainViewModelJoin(context, crypto).viewModel
        // The new view model loads asynchronously, so isLoading must be false before its flags are
        // read.
        waitUntil { !next.isLoading.value }
        assertTrue(next.isOnboarded.value)
        assertEquals("Ana", next._displayName.value)
        // The fresh CryptoManager now holds the key pair created during onboarding, which matches
        // the public key the first view model published.
        assertEquals(viewModel._publicKey.value, crypto.getPublicKeyString())
    }
}
